/*
 * Maps each log filter chip to its title and the set of WindowsLogs kinds it lets through; All
 * accepts every kind.
 */
package com.example.vpnservice.windows

import com.example.vpnservice.vpn.WindowsLogs

enum class LogFilter(val title: String, val kinds: Set<WindowsLogs.Kind>) {
    All("Все", WindowsLogs.Kind.entries.toSet()),
    Connections("Соединения", setOf(WindowsLogs.Kind.Connection)),
    Dns("DNS", setOf(WindowsLogs.Kind.Dns)),
    Errors("Ошибки", setOf(WindowsLogs.Kind.Error, WindowsLogs.Kind.Warning)),
    App("Приложение", setOf(WindowsLogs.Kind.App, WindowsLogs.Kind.Info)),
}
