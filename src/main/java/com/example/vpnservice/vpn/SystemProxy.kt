/*
 * Reads and switches the current user's Windows proxy settings in the registry through JNA. enable
 * keeps the previous ProxyEnable and ProxyServer values in memory before writing the new address.
 * restore writes them back once and then forgets them. Registry errors are caught, so callers get
 * a Result or nothing.
 */
package com.example.vpnservice.vpn

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Системный прокси Windows (Internet Settings пользователя); вне Windows вызовы молча не работают. */
internal object SystemProxy {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private val root = WinReg.HKEY_CURRENT_USER
    private var saved: Pair<Int, String>? = null

    /** Адрес включённого прокси Windows; null — выключен или реестра нет. */
    fun current(): String? = runCatching {
        if (Advapi32Util.registryGetIntValue(root, KEY, "ProxyEnable") == 0) null
        else Advapi32Util.registryGetStringValue(root, KEY, "ProxyServer")
    }.getOrNull()

    /** Включает прокси, запомнив прежние значения для [restore]. */
    fun enable(address: String) = runCatching {
        // A missing ProxyServer value is saved as an empty string, so restore later writes an
        // empty server.
        saved = Advapi32Util.registryGetIntValue(root, KEY, "ProxyEnable") to
            (if (Advapi32Util.registryValueExists(root, KEY, "ProxyServer")) Advapi32Util.registryGetStringValue(root, KEY, "ProxyServer") else "")
        write(1, address)
    }

    fun restore() {
        val (enable, server) = saved ?: return
        // saved is cleared before writing, so a second call to restore does nothing.
        saved = null
        runCatching { write(enable, server) }
    }

    fun disable() = runCatching { Advapi32Util.registrySetIntValue(root, KEY, "ProxyEnable", 0) }

    private fun write(enable: Int, server: String) {
        Advapi32Util.registrySetStringValue(root, KEY, "ProxyServer", server)
        Advapi32Util.registrySetIntValue(root, KEY, "ProxyEnable", enable)
    }
}
