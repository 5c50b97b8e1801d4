/*
 * Turns a launch argument into a login token and holds it until sign-in takes it. PendingAuthLink
 * keeps at most one link: a newer offer replaces one not yet taken, observers of link see it until
 * then, and take reads and clears it in one atomic step.
 */
package com.example.vpnservice.auth

import com.example.vpnservice.windows.WindowsIntegration
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/** Ссылка входа `speedfix://login?token=…`. */
data class AuthDeepLink(val token: String) {
    companion object {
        /** Ссылка входа с токеном; всё прочее — null. */
        fun parse(arg: String): AuthDeepLink? {
            val uri = runCatching { URI(arg.trim()) }.getOrNull() ?: return null
            // The scheme check ignores case, but the host must be exactly login. The first token=
            // field wins and is URL-decoded; a blank value gives null, so ?a=1&token=x%20y yields
            // the token "x y".
            if (!uri.scheme.equals(WindowsIntegration.SCHEME, ignoreCase = true) || uri.host != "login") return null
            val token = uri.rawQuery?.split('&')
                ?.firstOrNull { it.startsWith("token=") }
                ?.let { URLDecoder.decode(it.removePrefix("token="), Charsets.UTF_8) }
            return token?.takeIf { it.isNotBlank() }?.let(::AuthDeepLink)
        }
    }
}

/** Ссылка входа, ждущая, пока её заберёт вход. */
object PendingAuthLink {
    private val _link = MutableStateFlow<AuthDeepLink?>(null)
    val link = _link.asStateFlow()

    fun offer(link: AuthDeepLink) {
        _link.value = link
    }

    fun take(): AuthDeepLink? = _link.getAndUpdate { null }
}
