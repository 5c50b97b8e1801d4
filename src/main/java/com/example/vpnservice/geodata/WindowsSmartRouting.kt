/*
 * Turns the downloaded geo files into a direct-route rule for the core config and publishes how
 * many entries it holds. state is read from disk on first use and again on rebuild. rebuild also
 * restarts a live connection so it uses the new rule, then signals applied. Both rule and read
 * return null when the files are missing.
 */
package com.example.vpnservice.geodata

import com.example.vpnservice.vpn.WindowsConnection
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Правила умной маршрутизации из гео-файлов: столько доменов и сетей идут напрямую. */
data class SmartRoutingState(val version: String, val domains: Int, val networks: Int)

object WindowsSmartRouting {
    private val _state = MutableStateFlow(read())
    val state = _state.asStateFlow()
    /**
     * With a buffer of one, tryEmit can hand the signal to a collector that is still busy instead
     * of failing; with no collectors the signal is simply dropped.
     */
    private val _applied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val applied: Flow<Unit> = _applied

    /** Перестраивает правила из файлов; идущее подключение перезапускается с ними. */
    fun rebuild() {
        _state.value = read()
        WindowsConnection.reconnectIfConnected()
        _applied.tryEmit(Unit)
    }

    /** Правило «напрямую» для конфига ядра; null — файлов нет. */
    internal fun rule(): JSONObject? {
        if (WindowsGeoData.status() == null) return null
        return JSONObject()
            .put("domain_suffix", JSONArray(lines("geosite.txt")))
            .put("ip_cidr", JSONArray(lines("geoip.txt")))
            .put("outbound", "direct")
    }

    private fun read(): SmartRoutingState? = WindowsGeoData.status()?.let {
        SmartRoutingState(it.version, lines("geosite.txt").size, lines("geoip.txt").size)
    }

    /**
     * Lines are trimmed, and blank lines and lines starting with # are skipped. Each remaining
     * line becomes one rule entry and adds one to the counts.
     */
    private fun lines(name: String) =
        File(WindowsGeoData.dir, name).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
}
