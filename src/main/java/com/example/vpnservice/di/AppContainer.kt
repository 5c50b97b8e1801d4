/*
 * Holds process-wide state shared by the UI: the saved session id, the server list and the
 * selected server. Setting currentSessionId writes it to WindowsSettings before updating the flow,
 * so a restart keeps the login. loadServers fetches the list with the current session and rebuilds
 * the selection from the saved server id. On a 401 it clears the session, so observers of
 * sessionId go back to login.
 */
package com.example.vpnservice.di

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.auth.ApiException
import com.example.vpnservice.auth.AuthViewModel
import com.example.vpnservice.vpn.Server
import com.example.vpnservice.vpn.WindowsSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Сессия сервера аккаунтов; хранится в настройках, так что перезапуск не разлогинивает. */
class AuthSession {
    private val _sessionId = MutableStateFlow(WindowsSettings.get("sessionId"))
    val sessionId = _sessionId.asStateFlow()

    var currentSessionId: String?
        get() = _sessionId.value
        set(value) {
            WindowsSettings.put("sessionId", value)
            _sessionId.value = value
        }
}

/** Общие зависимости: сессия, список серверов и выбранный сервер. */
object AppContainer {
    val authSession = AuthSession()

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    val servers = _servers.asStateFlow()
    private val _selectedServer = MutableStateFlow<Server?>(null)
    val selectedServer = _selectedServer.asStateFlow()
    private val _serversError = MutableStateFlow<String?>(null)
    val serversError = _serversError.asStateFlow()

    fun createAuthViewModel() = AuthViewModel()

    /** Загружает серверы сессии; истёкшая сессия (401) возвращает к входу. */
    suspend fun loadServers() {
        runCatching { withContext(Dispatchers.IO) { JSONArray(AccountApi.request("/api/servers")) } }
            .onSuccess { json ->
                _servers.value = (0 until json.length()).map { i ->
                    json.getJSONObject(i).run { Server(getString("id"), getString("name"), getString("host"), getInt("port")) }
                }
                // The selection is rebuilt from the saved id on every load. If that server is no
                // longer listed, the selection becomes null rather than the first entry.
                _selectedServer.value = _servers.value.firstOrNull { it.id == WindowsSettings.get("server") }
                _serversError.value = null
            }
            .onFailure {
                // Only a 401 drops the session. Every other failure keeps it and just sets the
                // error text, leaving the old list in place.
                if ((it as? ApiException)?.code == 401) authSession.currentSessionId = null
                _serversError.value = "Не удалось загрузить серверы: ${it.message}"
            }
    }

    fun selectServer(server: Server) {
        WindowsSettings.put("server", server.id)
        _selectedServer.value = server
    }
}
