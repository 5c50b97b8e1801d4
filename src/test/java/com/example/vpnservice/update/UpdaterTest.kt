/*
 * Exercises the update flow through WindowsUpdater and its Compose views: the banner that offers a
 * newer version and tries to install it, the channel card with its version-code check, and a
 * marker file that holds an installer's process id. Before each test StandIns.login() runs and the
 * channel is reset to stable. The marker test expects installInProgress() to be true only while
 * the process named in the marker is alive. It also expects installFinished() to delete the marker
 * and the what's-new dialog to close on its button.
 */
package com.example.vpnservice.update

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.ui.App
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class UpdaterTest {
    /**
     * The tests write a process id as text into this file under appData and check after each step
     * whether it still exists.
     */
    private val marker = File(WindowsIntegration.appData, "update.marker")

    @BeforeEach
    fun loggedIn() = runBlocking {
        StandIns.login()
        // WindowsUpdater is used as a single object, so the beta channel chosen in another test
        // would otherwise carry over into this one.
        WindowsUpdater.setChannel("stable")
    }

    @Test
    fun bannerOffersTheNewerVersionAndItsInstallerStartFailsHere() = runComposeUiTest {
        setContent { App() }
        // The offer only appears after an asynchronous check, so the test polls for up to ten
        // seconds rather than asserting at once.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Доступна версия 2.0.0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Установить").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Не удалось установить", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The install is expected to fail after the download, which leaves the installer file
        // under a name built from the offered version and writes no marker.
        assertTrue(File(WindowsIntegration.appData, "updates/SpeedFix-2.0.0.exe").isFile)
        assertFalse(marker.exists())
    }

    @Test
    fun channelCardSavesTheChannelAndChecksOnlyNewerVersionCodes() = runComposeUiTest {
        setContent { VpnTheme { UpdateChannelCard() } }
        onNodeWithText("Бета").performClick()
        // Read straight after the click, so the card is expected to save the channel without
        // waiting.
        assertEquals("beta", WindowsUpdater.channel.value)
        onNodeWithText("Проверить сейчас").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Не удалось проверить", substring = true).fetchSemanticsNodes().isNotEmpty() }
        WindowsUpdater.setChannel("stable")
        AppInfo.versionCode = 7
        // With versionCode 7 the stable check reports that the latest version is installed and
        // clears the offer. With 5 it offers 2.0.0, so the stable manifest's code must exceed 5
        // and not exceed 7.
        assertEquals("Установлена последняя версия", runBlocking { WindowsUpdater.check() })
        assertNull(WindowsUpdater.offer.value)
        AppInfo.versionCode = 5
        assertEquals("Доступна версия 2.0.0", runBlocking { WindowsUpdater.check() })
    }

    @Test
    fun markerCountsOnlyWhileItsInstallerRunsAndAfterInstallClearsItAndShowsWhatsNew() = runComposeUiTest {
        // A sleeping process that stays alive for 30 seconds, so the pid written to the marker
        // belongs to a running process.
        val installer = ProcessBuilder("sleep", "30").start()
        marker.writeText(installer.pid().toString())
        assertTrue(WindowsUpdater.installInProgress())
        installer.destroy()
        installer.waitFor()
        // After destroy() and waitFor() the process has ended, so the same pid in the marker must
        // no longer count as an install in progress.
        assertFalse(WindowsUpdater.installInProgress())
        // The marker is written again so that installFinished() has one to remove.
        marker.writeText(installer.pid().toString())
        WindowsUpdater.installFinished()
        assertFalse(marker.exists())
        setContent { VpnTheme { WhatsNew.Dialog() } }
        onNodeWithText("Что нового в SpeedFix dev").assertExists()
        onNodeWithText("Закрыть").performClick()
        onNodeWithText("Что нового в SpeedFix dev").assertDoesNotExist()
    }
}
