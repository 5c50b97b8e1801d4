package com.example.vpnservice.ui.platform

import com.example.vpnservice.vpn.WindowsLogs

/** Версия и сборка; заполняет startWindowsApp. */
object AppInfo {
    var version = "dev"
    var versionCode = 0
    var isDebug = false
}

/** Открывает ссылку обработчиком, который зарегистрировала платформа. */
object DesktopLinks {
    private var opener: (String) -> Boolean = { false }

    fun setOpen(open: (String) -> Boolean) {
        opener = open
    }

    fun open(link: String): Boolean = opener(link)
}

/** Строка журнала приложения: в логи (вид App) и в консоль. */
fun logInfo(tag: String, message: String) {
    println("[$tag] $message")
    WindowsLogs.add(WindowsLogs.Kind.App, "$tag: $message")
}
