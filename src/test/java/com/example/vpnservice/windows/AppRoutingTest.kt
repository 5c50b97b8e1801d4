/*
 * Tests per-program routing. updateAppRouting stores an AppRoutingConfig that
 * WindowsAppRouting.load() reads back, and its paths reach coreConfig. The routing screen lists
 * running programs and adds or removes them. Both tests end with, or start from, an empty config
 * so that picks do not carry over.
 */
package com.example.vpnservice.windows

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.routing.AppRoutingConfig
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.vpn.Server
import com.example.vpnservice.vpn.WindowsAppRouting
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsConnectionMode
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AppRoutingTest {
    @Test
    fun pickedProgramsAreKeptSortedByLabelAndReachTheCoreConfig() {
        StandIns.start()
        val config = AppRoutingConfig(listOf("/opt/b/Zeta.exe", "/opt/a/alpha.exe"))
        updateAppRouting(config)
        assertEquals(config, WindowsAppRouting.load())
        // Labels drop the folder and .exe and are sorted without regard to case. "alpha" comes
        // before "Zeta" even though the input lists Zeta first and 'Z' sorts before 'a' in plain
        // character order.
        assertEquals(listOf("alpha", "Zeta"), pickedPrograms(mutableStateOf(config)).map { it.label })
        // The server and ports are arbitrary. Only the presence of the stored path, quoted as
        // JSON, is checked.
        val core = WindowsConnection.coreConfig(Server("s", "S", "h", 1), WindowsConnectionMode.Proxy, 1, false, WindowsAppRouting.config.value.packageNames)
        assertTrue("\"/opt/b/Zeta.exe\"" in core)
        updateAppRouting(AppRoutingConfig())
    }

    @Test
    fun screenAddsARunningProgramAndRemovesIt() = runComposeUiTest {
        StandIns.start()
        updateAppRouting(AppRoutingConfig())
        // /bin/sleep copied as Tool.exe, so a running program labelled Tool shows up for the
        // screen to list.
        val exe = File("Tool.exe").apply { File("/bin/sleep").copyTo(this, overwrite = true).setExecutable(true) }
        val process = ProcessBuilder(exe.absolutePath, "60").start()
        setContent { VpnTheme { AppRoutingScreen(onBack = {}, onOpenGeoFilters = {}) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tool").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Добавить").performClick()
        // Adding stores the program's absolute path.
        assertEquals(listOf(exe.absolutePath), WindowsAppRouting.config.value.packageNames)
        onNodeWithText("Убрать").performClick()
        // load() reads the stored config, so the removal must have been saved, not only shown.
        assertEquals(emptyList<String>(), WindowsAppRouting.load().packageNames)
        process.destroy()
    }
}
