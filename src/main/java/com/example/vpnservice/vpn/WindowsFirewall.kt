package com.example.vpnservice.vpn

import kotlin.concurrent.thread

/** Правило брандмауэра Windows для ядра (netsh). */
object WindowsFirewall {
    /** Разрешено ли ядро; null — проверить нельзя (нет netsh). */
    fun coreAllowed(): Boolean? = runCatching {
        netsh("advfirewall", "firewall", "show", "rule", "name=all", "verbose")
            .contains(WindowsConnection.corePath, ignoreCase = true)
    }.getOrNull()

    /** При старте: предупреждение в логах, если ядро не разрешено. */
    fun checkOnStart() {
        thread(isDaemon = true, name = "speedfix-firewall") {
            if (coreAllowed() == false) {
                WindowsLogs.add(WindowsLogs.Kind.Warning, "Брандмауэр Windows не разрешает ядро: ${WindowsConnection.corePath}")
            }
        }
    }

    /** Добавляет разрешающее правило (нужны права администратора). */
    fun fixFirewall(): Boolean = runCatching {
        netsh(
            "advfirewall", "firewall", "add", "rule", "name=SpeedFix", "dir=in", "action=allow",
            "program=${WindowsConnection.corePath}", "enable=yes",
        )
    }.isSuccess

    private fun netsh(vararg args: String): String {
        val process = ProcessBuilder(listOf("netsh") + args).redirectErrorStream(true).start()
        val out = process.inputStream.readAllBytes().decodeToString()
        check(process.waitFor() == 0) { out }
        return out
    }
}
