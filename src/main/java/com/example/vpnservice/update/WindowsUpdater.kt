/*
 * Reads a JSON manifest at baseUrl/channel, exposes a newer version as offer, and downloads and
 * starts its installer. The chosen channel is saved in settings. install records the installer's
 * PID in a marker file so a later start can tell whether an install is still running.
 * installFinished deletes the marker and opens the release notes.
 */
package com.example.vpnservice.update

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.vpn.WindowsSettings
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Обновления: манифест канала `{baseUrl}/<канал>`, загрузка и запуск установщика. */
object WindowsUpdater {
    data class Offer(val version: String, val versionCode: Int, val url: String)

    val CHANNELS = listOf("stable" to "Стабильный", "beta" to "Бета")

    /** Задаёт startWindowsApp. */
    var baseUrl = ""

    /**
     * The saved channel is read when the object is first used; with none saved, the first entry,
     * stable, is used.
     */
    private val _channel = MutableStateFlow(WindowsSettings.get("updateChannel") ?: CHANNELS[0].first)
    val channel = _channel.asStateFlow()
    private val _offer = MutableStateFlow<Offer?>(null)
    val offer = _offer.asStateFlow()
    private val _installStarted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val installStarted: Flow<Unit> = _installStarted

    /** Метка «идёт установка»: PID запущенного установщика. */
    private val marker get() = File(WindowsIntegration.appData, "update.marker")

    fun setChannel(channel: String) {
        WindowsSettings.put("updateChannel", channel)
        _channel.value = channel
        // Clearing the offer stops a version found on the old channel from still being offered on
        // the new one.
        _offer.value = null
    }

    /** Метка есть, и её установщик ещё работает. */
    fun installInProgress(): Boolean {
        // A missing or non-numeric marker counts as no install in progress.
        val pid = runCatching { marker.readText().trim().toLong() }.getOrNull() ?: return false
        // An empty handle, meaning no process has that PID, also counts as not in progress.
        return ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
    }

    /** Запуск с --after-install: метка снята, показываем «Что нового». */
    fun installFinished() {
        marker.delete()
        WhatsNew.preview()
    }

    /** Предлагает версию канала, если её versionCode новее; возвращает текст результата. */
    suspend fun check(): String = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(AccountApi.open("$baseUrl/${channel.value}").inputStream.reader().use { it.readText() })
            val latest = Offer(json.getString("version"), json.getInt("versionCode"), json.getString("url"))
            // Only a strictly greater versionCode is offered. With AppInfo.versionCode 41, a
            // manifest saying 42 sets the offer and one saying 41 clears it.
            _offer.value = latest.takeIf { it.versionCode > AppInfo.versionCode }
            if (_offer.value != null) "Доступна версия ${latest.version}" else "Установлена последняя версия"
        }.getOrElse { "Не удалось проверить: ${it.message}" }
    }

    /** Скачивает и запускает установщик; null — запущен, иначе текст ошибки. */
    suspend fun install(offer: Offer): String? = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(File(WindowsIntegration.appData, "updates").apply { mkdirs() }, offer.url.substringAfterLast('/'))
            AccountApi.open(offer.url).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            val installer = ProcessBuilder(file.path).start()
            // The marker is written only after the process has started, so a launch that fails
            // leaves no marker behind.
            marker.writeText(installer.pid().toString())
            _installStarted.emit(Unit)
            null
        }.getOrElse { "Не удалось установить: ${it.message}" }
    }
}
