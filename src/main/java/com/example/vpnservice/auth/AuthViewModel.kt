/*
 * Runs sign-in for the login screen and exposes its progress and error as state flows. Both login
 * entry points go through signIn. It posts a form to the account server on the IO dispatcher,
 * stores the returned sessionId in the shared session and then loads the server list. Any failure
 * becomes a message on screen instead of being thrown.
 */
package com.example.vpnservice.auth

import com.example.vpnservice.di.AppContainer
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Вход по логину и паролю или по ссылке; ошибка — для экрана входа. */
class AuthViewModel {
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    suspend fun login(login: String, password: String) {
        if (login.isBlank() || password.isBlank()) {
            _error.value = "Введите логин и пароль"
            return
        }
        signIn { AccountApi.request("/api/login", AccountApi.form("login" to login.trim(), "password" to password)) }
    }

    suspend fun login(link: AuthDeepLink) = signIn {
        AccountApi.request("/api/login/link", AccountApi.form("token" to link.token))
    }

    private suspend fun signIn(call: () -> String) {
        _busy.value = true
        _error.value = null
        // A reply that is not JSON, or that has no sessionId, throws inside runCatching and ends
        // up in the last branch of onFailure.
        runCatching { withContext(Dispatchers.IO) { JSONObject(call()).getString("sessionId") } }
            .onSuccess {
                AppContainer.authSession.currentSessionId = it
                AppContainer.loadServers()
            }
            .onFailure {
                // ApiException already carries the server's own text or "HTTP code". Failures to
                // connect, time out or resolve the host all map to one fixed "server unavailable"
                // message.
                _error.value = when (it) {
                    is ApiException -> it.message
                    is ConnectException, is SocketTimeoutException, is UnknownHostException -> "Сервер недоступен"
                    else -> "Не удалось войти: ${it.message}"
                }
            }
        _busy.value = false
    }
}
