/*
 * Keeps connection tests as JSON lines in an app-data file and sends them in one POST to the
 * account API. add appends a line and bumps the count. sendNow posts a snapshot of the queue and,
 * on success, drops exactly that many lines from the front, so tests added during the request stay
 * queued. status carries the waiting count, the last send time (also kept in settings) and a
 * sending flag.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.ui.platform.QualityReportsStatus
import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Очередь тестов качества (по одному на попытку подключения) и их отправка на сервер аккаунтов. */
object WindowsQualityReports {
    private val file get() = File(WindowsIntegration.appData, "quality-tests.jsonl")
    /**
     * The initial count and the last send time are read from the file and settings when the object
     * is first used.
     */
    private val _status = MutableStateFlow(QualityReportsStatus(queue().size, WindowsSettings.get("qualitySentAt")?.toLongOrNull()))
    val status = _status.asStateFlow()

    @Synchronized
    fun add(server: String, mode: WindowsConnectionMode, ok: Boolean, connectMs: Long, latencyMs: Long?) {
        val test = JSONObject().put("server", server).put("mode", mode.name).put("ok", ok)
            .put("connectMs", connectMs).put("latencyMs", latencyMs ?: JSONObject.NULL).put("atMs", System.currentTimeMillis())
        file.appendText("$test\n")
        _status.update { it.copy(waitingTests = it.waitingTests + 1) }
    }

    /** Отправляет очередь; при успехе очищает её, при ошибке оставляет. */
    suspend fun sendNow() {
        if (_status.value.sending) return
        _status.update { it.copy(sending = true) }
        val tests = queue()
        // Each line is already a JSON object, so joining with commas inside brackets makes a JSON
        // array, e.g. two lines give [{...},{...}].
        runCatching { withContext(Dispatchers.IO) { AccountApi.request("/api/quality", tests.joinToString(",", "[", "]")) } }
            .onSuccess {
                val now = System.currentTimeMillis()
                WindowsSettings.put("qualitySentAt", now.toString())
                // Holds the same lock as add, so a test appended between reading and rewriting the
                // file is not lost.
                synchronized(this) { file.writeText(queue().drop(tests.size).joinToString("") { "$it\n" }) }
                _status.update { it.copy(lastSentAtMs = now) }
            }
            .onFailure { logInfo("QualityReports", "не отправлено: ${it.message}") }
        // The count is recounted from the file after both success and failure, which includes
        // tests added while sending.
        _status.update { it.copy(waitingTests = queue().size, sending = false) }
    }

    /**
     * A missing or unreadable file counts as an empty queue.
     */
    private fun queue(): List<String> = runCatching { file.readLines().filter { it.isNotBlank() } }.getOrDefault(emptyList())
}
