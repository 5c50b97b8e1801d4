/*
 * Tests WindowsLogs: turning core log lines into a Kind and text, the capped list of entries with
 * unique ids, watch() following a running core, and LogsScreen's filters, search, save and clear.
 * The entry list is shared across tests, so every test that counts entries clears it first.
 */
package com.example.vpnservice.vpn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.await
import com.example.vpnservice.awaitState
import com.example.vpnservice.windows.LogsScreen
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LogsTest {
    @Test
    fun coreLinesParseIntoKinds() {
        // The level word decides Error (ERROR and FATAL) and Warning. For INFO the bracketed tag
        // decides: [dns] gives Dns, [conn] gives Connection and any other tag gives Info. The text
        // has the level removed, so "ERROR outbound: x" gives "outbound: x", and a bare INFO gives
        // null.
        assertEquals(WindowsLogs.Kind.Error to "outbound: x", WindowsLogs.parse("ERROR outbound: x"))
        assertEquals(WindowsLogs.Kind.Error, WindowsLogs.parse("FATAL config")?.first)
        assertEquals(WindowsLogs.Kind.Warning, WindowsLogs.parse("WARN [conn] a:1: refused")?.first)
        assertEquals(WindowsLogs.Kind.Dns, WindowsLogs.parse("INFO [dns] a -> 1.2.3.4")?.first)
        assertEquals(WindowsLogs.Kind.Connection, WindowsLogs.parse("INFO [conn] b -> a:80 via proxy")?.first)
        assertEquals(WindowsLogs.Kind.Info, WindowsLogs.parse("INFO [inbound] SOCKS5")?.first)
        assertNull(WindowsLogs.parse("INFO"))
    }

    @Test
    fun keepsTheLast5000WithUniqueIds() {
        WindowsLogs.clear()
        // 5003 adds against a cap of 5000 drop the three oldest ("0" to "2"), so the first entry
        // kept is "3" and the 5000 ids that remain must all differ.
        repeat(5003) { WindowsLogs.add(WindowsLogs.Kind.Info, "$it") }
        val entries = WindowsLogs.entries.value
        assertEquals(5000, entries.size)
        assertEquals("3", entries.first().text)
        assertEquals(5000, entries.map { it.id }.toSet().size)
    }

    @Test
    fun watchFollowsTheRunningCoresConnectionsAndDns() = runBlocking {
        StandIns.login()
        WindowsLogs.clear()
        // watch() is called before connecting, and the entries it collects are then checked for
        // what the core logged.
        WindowsLogs.watch()
        WindowsConnection.connectSelected()
        awaitState(VpnConnectionState.Connected)
        // an unresolved name: the core looks it up
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", WindowsSettings.DEFAULT_PROXY_PORT)))
            .use { it.connect(InetSocketAddress.createUnresolved("localhost", 18931)) }
        // Waits for a Dns entry naming localhost and a Connection entry for localhost:18931, both
        // produced by the single SOCKS connect above.
        await {
            WindowsLogs.entries.value.run {
                any { it.kind == WindowsLogs.Kind.Dns && "localhost" in it.text } &&
                    any { it.kind == WindowsLogs.Kind.Connection && "localhost:18931" in it.text }
            }
        }
        // Disconnects and waits, so the core does not keep running into later tests.
        WindowsConnection.disconnect()
        awaitState(VpnConnectionState.Disconnected)
    }

    @Test
    fun logsScreenFiltersSearchesSavesAndClears() = runComposeUiTest {
        WindowsLogs.clear()
        WindowsLogs.add(WindowsLogs.Kind.Dns, "dns-row")
        WindowsLogs.add(WindowsLogs.Kind.Error, "error-row")
        WindowsLogs.add(WindowsLogs.Kind.Warning, "warning-row")
        setContent { LogsScreen() }
        // The chip counts are shown in their labels. The errors filter counts Error and Warning, 2
        // of the 3 rows, and hides the Dns row.
        onNodeWithText("Ошибки · 2").performClick()
        onNodeWithText("dns-row").assertDoesNotExist()
        onNodeWithText("warning-row").assertExists()
        onNodeWithText("Все · 3").performClick()
        // Search "dns" is applied with the all filter selected and hides the rows that do not
        // match.
        onNodeWithText("Поиск по логу").performTextInput("dns")
        onNodeWithText("error-row").assertDoesNotExist()
        onNodeWithContentDescription("Сохранить в файл").performClick()
        // Saving shows a message that starts with "Сохранено: " and continues with more text.
        onNodeWithText("Сохранено: ", substring = true).assertExists()
        onNodeWithContentDescription("Очистить").performClick()
        assertEquals(0, WindowsLogs.entries.value.size)
    }
}
