/*
 * Exercises geo-data downloading on Windows in three ways: through the Compose filter screen,
 * through WindowsGeoData and WindowsSmartRouting directly, and through WindowsPlatformFeatures
 * while a VPN connection is up. The second test checks that the routing rule and its counts come
 * from the downloaded files and that a failed download leaves the earlier status unchanged. The
 * third test counts connection entries in WindowsLogs to see the download's requests pass through
 * the local proxy.
 */
package com.example.vpnservice.geodata

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.await
import com.example.vpnservice.awaitState
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsLogs
import com.example.vpnservice.windows.GeoFiltersScreen
import com.example.vpnservice.windows.WindowsPlatformFeatures
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@OptIn(ExperimentalTestApi::class)
class GeoDataTest {
    @BeforeEach
    fun loggedIn() = runBlocking { StandIns.login() }

    @Test
    fun screenDownloadsTheFilesAndShowsTheRulesApplied() = runComposeUiTest {
        setContent { VpnTheme { GeoFiltersScreen(onBack = {}) } }
        onNodeWithText("Скачать свежие").performClick()
        // The click returns before the download finishes, so this waits up to ten seconds for the
        // applied-rules text before checking the counts.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Правила применены").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Напрямую: доменов 3, сетей 2").assertExists()
        onNodeWithText("Версия ", substring = true).assertExists()
    }

    @Test
    fun rulesComeFromTheFilesAndAFailedDownloadKeepsThem() = runBlocking {
        // The first argument is the proxy port, so null downloads directly and sets the baseline
        // status and rules checked below.
        WindowsGeoData.downloadLatest(null, null)
        val before = WindowsGeoData.status()!!
        assertEquals(listOf("ru", "xn--p1ai", "localhost"), WindowsSmartRouting.rule()!!.getJSONArray("domain_suffix").toList())
        // The state pairs the downloaded version with three domains and two networks, matching the
        // three suffixes above.
        assertEquals(SmartRoutingState(before.version, 3, 2), WindowsSmartRouting.state.value)
        // nothing listens on this proxy port
        assertThrows<Exception> { runBlocking { WindowsGeoData.downloadLatest(9, null) } }
        // An equal status after the failure shows the failed download left the earlier version in
        // place.
        assertEquals(before, WindowsGeoData.status())
    }

    @Test
    fun whileConnectedTheDownloadGoesThroughTheLocalProxy() = runBlocking {
        WindowsLogs.watch()
        WindowsConnection.connectSelected()
        awaitState(VpnConnectionState.Connected)
        // A lambda, so each call counts the log entries as they are at that moment.
        val connections = { WindowsLogs.entries.value.count { it.kind == WindowsLogs.Kind.Connection } }
        await { connections() > 0 }
        val before = connections()
        WindowsPlatformFeatures.geoData.downloadLatest(null)
        // At least three new connection entries show that the download's requests went through the
        // local proxy.
        await { connections() >= before + 3 }
        assertTrue(WindowsGeoData.status() != null)
        // Disconnecting and waiting keeps the next test from starting while still connected.
        WindowsConnection.disconnect()
        awaitState(VpnConnectionState.Disconnected)
    }
}
