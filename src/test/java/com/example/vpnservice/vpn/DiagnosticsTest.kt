/*
 * Drives WindowsDiagnostics through a full run, its fixes and its Compose screen. Every test reads
 * the shared state: the list of items per step, the advice, and the running, finished, fixing and
 * stoppingDpi flags. check() starts a run and blocks until the run is finished and no longer
 * running. status() then looks up a single step's item.
 */
package com.example.vpnservice.vpn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.await
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.vpn.WindowsDiagnostics.Status
import com.example.vpnservice.vpn.WindowsDiagnostics.Step
import com.example.vpnservice.windows.DiagnosticsScreen
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class DiagnosticsTest {
    private val state get() = WindowsDiagnostics.state.value

    /**
     * first() throws NoSuchElementException when no item carries the step.
     */
    private fun status(step: Step) = state.items.first { it.step == step }

    private fun check() = runBlocking {
        WindowsDiagnostics.start()
        await { state.finished && !state.running }
    }

    @BeforeEach
    fun loggedIn() = runBlocking { StandIns.login() }

    @Test
    fun screenRunsTheNineStepsInOrderWithAStatusEach() = runComposeUiTest {
        setContent { VpnTheme { DiagnosticsScreen(onBack = {}) } }
        // Nothing here calls start(), so composing the screen is expected to begin a run. The wait
        // allows up to 30 seconds for every step.
        waitUntil(timeoutMillis = 30_000) { state.finished && !state.running }
        onNodeWithText("Проверить ещё раз").assertExists()
        // There is one item per Step entry, in the order the entries are declared.
        assertEquals(Step.entries, state.items.map { it.step })
        // In this environment Firewall and SystemProxy are expected to be Skipped. The step title
        // labels any failed assertion.
        mapOf(
            Step.Internet to Status.Ok, Step.Time to Status.Ok, Step.Firewall to Status.Skipped,
            Step.ProxyPort to Status.Ok, Step.SystemProxy to Status.Skipped, Step.Server to Status.Ok,
        ).forEach { (step, expected) -> assertEquals(expected, status(step).status, step.title) }
    }

    @Test
    fun aPortHeldByAnotherProgramFailsWithItsAdvice() {
        // Holds the default proxy port on loopback for the length of the check, and use() closes
        // it afterwards. The port step must then fail and its advice must be listed.
        ServerSocket(WindowsSettings.DEFAULT_PROXY_PORT, 1, InetAddress.getLoopbackAddress()).use { check() }
        assertEquals(Status.Failed, status(Step.ProxyPort).status)
        assertTrue(Step.ProxyPort.advice in state.advice)
    }

    @Test
    fun switchTunEngineFlipsTheEngineAndChecksAgain() {
        check()
        val singBox = WindowsSettings.tunSingBox.value
        WindowsDiagnostics.switchTunEngine()
        // Read straight after the call, so switchTunEngine() must set fixing before it returns.
        // The test then waits for the repeated check.
        assertTrue(state.fixing)
        runBlocking { await { !state.fixing && state.finished && !state.running } }
        assertEquals(!singBox, WindowsSettings.tunSingBox.value)
    }

    @Test
    fun aDpiProcessIsFoundAndEndedByStopDpi() {
        // Copies /bin/sleep under that file name so that a process with that name runs for 60
        // seconds.
        val dpi = File("goodbyedpi").apply { File("/bin/sleep").copyTo(this, overwrite = true).setExecutable(true) }
        val process = ProcessBuilder(dpi.absolutePath, "60").start()
        check()
        assertEquals(WindowsDiagnostics.Action.StopDpi, status(Step.Dpi).action)
        WindowsDiagnostics.stopDpi()
        // Waits until the process has ended and stopping has finished before checking again, which
        // must then report the step as Ok.
        runBlocking { await { !process.isAlive && !state.stoppingDpi && state.finished } }
        check()
        assertEquals(Status.Ok, status(Step.Dpi).status)
    }
}
