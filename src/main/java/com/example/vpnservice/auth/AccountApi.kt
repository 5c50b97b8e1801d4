package com.example.vpnservice.auth

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.ui.platform.AppInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

/** Ответ сервера с кодом ошибки; message — текст сервера. */
class ApiException(val code: Int, message: String) : IOException(message)

/** Сервер аккаунтов: вход, серверы, IP, гео-файлы, отчёты. */
object AccountApi {
    private const val API_BASE_URL = "https://api.example"

    /** В дебаге адрес задаёт переменная окружения SPEEDFIX_API_URL. */
    val baseUrl: String
        get() = (if (AppInfo.isDebug) System.getenv("SPEEDFIX_API_URL")?.trimEnd('/') else null) ?: API_BASE_URL

    /** Соединение к [url]; с [proxyPort] — через локальный SOCKS-прокси. */
    fun open(url: String, proxyPort: Int? = null, timeoutMs: Int = 10_000): HttpURLConnection {
        val proxy = proxyPort?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) } ?: Proxy.NO_PROXY
        return (URL(url).openConnection(proxy) as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }
    }

    /** GET, или POST с [body]; с сессией, если она есть. */
    fun request(path: String, body: String? = null, proxyPort: Int? = null, timeoutMs: Int = 10_000): String {
        val connection = open(baseUrl + path, proxyPort, timeoutMs)
        AppContainer.authSession.currentSessionId?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        if (code >= 400) {
            throw ApiException(code, connection.errorStream?.reader()?.readText()?.ifBlank { null } ?: "HTTP $code")
        }
        return connection.inputStream.reader().use { it.readText() }
    }

    fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, Charsets.UTF_8) }
}
