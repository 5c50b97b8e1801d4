/*
 * Tests WindowsConnection against the shared state in VpnStatusRepository. It covers health
 * snapshots built from probe results, the JSON core config for each mode, refusing to connect
 * without a session or a chosen server, and a live connection that carries traffic through the
 * local proxy port. It also covers reconnecting when the mode changes and errors that queue
 * quality reports. State changes arrive asynchronously, so the tests wait with await and
 * awaitState. After each test the connection is taken down and the mode set back to Proxy.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.StandIns
import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.await
import com.example.vpnservice.awaitState
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.domain.monitor.snapshotOf
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionTest {
    /**
     * A getter, so each read returns the current state value rather than one captured when the
     * test object was built.
     */
    private val state get() = VpnStatusRepository.state.value
    private val port = WindowsSettings.DEFAULT_PROXY_PORT

    @AfterEach
    fun disconnected() = runBlocking {
        // The test waits for Disconnected before it resets the mode, because a mode change while
        // connected triggers a reconnect, as the auto-connect test expects.
        WindowsConnection.disconnect()
        awaitState(VpnConnectionState.Disconnected)
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
    }

    @Test
    fun healthFromProbeResults() {
        // A null entry is a failed probe. [null, 80] is Healthy with latency 80 from the one
        // success, and [1000] is Slow. After 80, two trailing failures give Suspect with no
        // latency, and three give Down.
        assertEquals(MonitorSnapshot(TunnelHealth.Healthy, 80), snapshotOf(listOf(null, 80)))
        assertEquals(MonitorSnapshot(TunnelHealth.Slow, 1000), snapshotOf(listOf(1000)))
        assertEquals(MonitorSnapshot(TunnelHealth.Suspect, null), snapshotOf(listOf(80, null, null)))
        assertEquals(MonitorSnapshot(TunnelHealth.Down, null), snapshotOf(listOf(80, null, null, null)))
    }

    @Test
    fun coreConfigPerMode() {
        val server = Server("s1", "A", "vpn.example.net", 443)
        // Parses the config string with org.json so the assertions can walk the tree. The
        // arguments are the mode, the local inbound port 1080, the TUN engine flag and the
        // programs to exclude.
        fun config(mode: WindowsConnectionMode, singBox: Boolean, programs: List<String>) =
            JSONObject(WindowsConnection.coreConfig(server, mode, 1080, singBox, programs))
        val proxy = config(WindowsConnectionMode.SystemProxy, true, emptyList())
        // SystemProxy gives a single inbound on the given port, with the API listening on loopback
        // at 1081 for port 1080.
        assertEquals(1, proxy.getJSONArray("inbounds").length())
        assertEquals(1080, proxy.getJSONArray("inbounds").getJSONObject(0).getInt("listen_port"))
        assertEquals("127.0.0.1:1081", proxy.getJSONObject("api").getString("listen"))
        assertEquals("vpn.example.net", proxy.getJSONArray("outbounds").getJSONObject(0).getString("server"))
        assertEquals("proxy", proxy.getJSONObject("route").getString("final"))
        // Tunnel mode adds a second inbound whose engine follows the flag: false gives wintun and
        // true gives sing-box.
        val tun = config(WindowsConnectionMode.Tunnel, false, listOf("C:\\Apps\\game.exe"))
        assertEquals("wintun", tun.getJSONArray("inbounds").getJSONObject(1).getString("engine"))
        assertEquals("sing-box", config(WindowsConnectionMode.Tunnel, true, emptyList()).getJSONArray("inbounds").getJSONObject(1).getString("engine"))
        // The first route rule matches the listed program paths and sends their traffic to the
        // direct outbound.
        val rule = tun.getJSONObject("route").getJSONArray("rules").getJSONObject(0)
        assertEquals("C:\\Apps\\game.exe", rule.getJSONArray("process_path").getString(0))
        assertEquals("direct", rule.getString("outbound"))
    }

    @Test
    fun connectSelectedRefusesWithoutASessionOrAPick() = runBlocking {
        StandIns.login()
        val session = AppContainer.authSession.currentSessionId
        // Without a session id connectSelected() returns false. The id is put back so that the
        // second case tests only the missing server choice.
        AppContainer.authSession.currentSessionId = null
        assertFalse(WindowsConnection.connectSelected())
        AppContainer.authSession.currentSessionId = session
        // Clearing the saved server and reloading the list is expected to leave nothing to connect
        // to, and the state stays Disconnected.
        WindowsSettings.put("server", null)
        AppContainer.loadServers()
        assertFalse(WindowsConnection.connectSelected())
        assertEquals(VpnConnectionState.Disconnected, state)
    }

    @Test
    fun connectPassesTrafficAndMonitorsThenDisconnectStopsTheCore() = runBlocking {
        StandIns.login()
        assertTrue(WindowsConnection.connectSelected())
        awaitState(VpnConnectionState.Connected)
        // A request sent through the proxy port reaches the account API and returns the loopback
        // address as the caller's IP.
        assertEquals("127.0.0.1", AccountApi.request("/api/ip", proxyPort = port))
        // Waits until the monitor has measured a latency and the exit IP is known before checking
        // health.
        await { VpnStatusRepository.monitor.value?.latencyMs != null && VpnStatusRepository.exitIp.value == "127.0.0.1" }
        assertEquals(TunnelHealth.Healthy, VpnStatusRepository.monitor.value?.health)
        WindowsConnection.disconnect()
        awaitState(VpnConnectionState.Disconnected)
        // After disconnecting, nothing may accept connections on the proxy port any more, so
        // opening a socket there must fail.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
    }

    @Test
    fun autoConnectAtStartThenAModeChangeReconnectsInTheNewMode() = runBlocking {
        StandIns.login()
        WindowsConnection.requestConnect()
        awaitState(VpnConnectionState.Connected)
        WindowsSettings.setMode(WindowsConnectionMode.Tunnel)
        // The mode change is expected to reconnect and rewrite core.json in appData with a tun
        // entry.
        await { state == VpnConnectionState.Connected && "\"tun\"" in File(WindowsIntegration.appData, "core.json").readText() }
    }

    @Test
    fun aServerThatDoesNotAnswerGivesTheCoresErrorAndEachAttemptWaitsAsATest() = runBlocking {
        StandIns.login("Сломанный")
        val waiting = WindowsQualityReports.status.value.waitingTests
        repeat(2) {
            WindowsConnection.connectSelected()
            await { state is VpnConnectionState.Error }
            assertTrue((state as VpnConnectionState.Error).message.startsWith("outbound proxy: server 127.0.0.1:9 unreachable"))
        }
        // Each failed attempt adds one waiting test to WindowsQualityReports, so two attempts add
        // two.
        await { WindowsQualityReports.status.value.waitingTests == waiting + 2 }
        // without a session the server refuses and the tests stay
        val session = AppContainer.authSession.currentSessionId
        AppContainer.authSession.currentSessionId = null
        WindowsQualityReports.sendNow()
        assertEquals(waiting + 2, WindowsQualityReports.status.value.waitingTests)
        AppContainer.authSession.currentSessionId = session
        // With the session restored, sending empties the queue and records when it was sent.
        WindowsQualityReports.sendNow()
        assertEquals(0, WindowsQualityReports.status.value.waitingTests)
        assertTrue(WindowsQualityReports.status.value.lastSentAtMs != null)
        // The sent report is expected in reports.jsonl in the working directory and to name the
        // server.
        assertTrue(File("reports.jsonl").readText().contains("\"server\":\"Сломанный\""))
    }
}
