package com.example.vpnservice.vpn

import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Журнал: строки потока логов ядра и события приложения, последние [LIMIT]. */
object WindowsLogs {
    enum class Kind { Connection, Dns, Error, Warning, Info, App }

    data class Entry(val id: Long, val kind: Kind, val text: String, val timeMs: Long)

    const val LIMIT = 5000

    private val ids = AtomicLong()
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries = _entries.asStateFlow()
    private var watching = false

    fun add(kind: Kind, text: String) {
        val entry = Entry(ids.incrementAndGet(), kind, text, System.currentTimeMillis())
        _entries.update { (it + entry).takeLast(LIMIT) }
    }

    fun clear() {
        _entries.value = emptyList()
    }

    /** Следит за потоком логов запущенного ядра; повторный вызов ничего не делает. */
    @Synchronized
    fun watch() {
        if (watching) return
        watching = true
        thread(isDaemon = true, name = "speedfix-logs") {
            while (true) {
                follow(WindowsSettings.proxyPort.value)
                Thread.sleep(1000)
            }
        }
    }

    /** Поток логов ядра на этом порту, без своего подключения. */
    fun directForSnapshots(port: Int) {
        thread(isDaemon = true, name = "speedfix-logs-direct") { follow(port) }
    }

    /** Читает поток логов ядра с прокси-портом [port], пока тот открыт. */
    private fun follow(port: Int) = runCatching {
        URL("http://127.0.0.1:${WindowsConnection.apiPort(port)}/logs").openStream().bufferedReader()
            .forEachLine { line -> parse(line)?.let { (kind, text) -> add(kind, text) } }
    }

    /** «LEVEL [tag] текст» → вид и текст без уровня. */
    internal fun parse(line: String): Pair<Kind, String>? {
        val level = line.substringBefore(' ')
        val text = line.substringAfter(' ', "").trim().ifEmpty { return null }
        val kind = when {
            level == "ERROR" || level == "FATAL" -> Kind.Error
            level == "WARN" -> Kind.Warning
            text.startsWith("[dns]") -> Kind.Dns
            text.startsWith("[conn]") -> Kind.Connection
            else -> Kind.Info
        }
        return kind to text
    }
}
