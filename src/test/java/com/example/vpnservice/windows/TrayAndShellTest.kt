/*
 * Tests the tray and shell helpers. pingBadge maps a monitor snapshot to badge text and a colour,
 * DotPainter draws a status dot over an icon, and ModeSwitch shows a hint for each mode and opens
 * its help dialog. telegramDeepLink builds a SOCKS link only in Proxy mode, and a failed
 * DesktopLinks.open is logged.
 */
package com.example.vpnservice.windows

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.example.vpnservice.StandIns
import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.ui.platform.DesktopLinks
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsLogs
import com.example.vpnservice.vpn.WindowsSettings
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class TrayAndShellTest {
    @Test
    fun pingBadgeColoursAndTexts() {
        // Down gives "!" in red, and Suspect with no latency gives no badge. Healthy is green
        // below 300 ms and amber from 300. Suspect with a latency is amber, and Slow at 1000 ms
        // shows "1с+" in amber.
        assertEquals(PingBadge("!", TRAY_RED), pingBadge(MonitorSnapshot(TunnelHealth.Down, null)))
        assertNull(pingBadge(MonitorSnapshot(TunnelHealth.Suspect, null)))
        assertEquals(PingBadge("299", TRAY_GREEN), pingBadge(MonitorSnapshot(TunnelHealth.Healthy, 299)))
        assertEquals(PingBadge("300", TRAY_AMBER), pingBadge(MonitorSnapshot(TunnelHealth.Healthy, 300)))
        assertEquals(PingBadge("40", TRAY_AMBER), pingBadge(MonitorSnapshot(TunnelHealth.Suspect, 40)))
        assertEquals(PingBadge("1с+", TRAY_AMBER), pingBadge(MonitorSnapshot(TunnelHealth.Slow, 1000)))
    }

    @Test
    fun trayDotSitsInTheBottomRightCornerOnlyWhenThereIsAStatus() {
        // Draws DotPainter over a black 32 by 32 ColorPainter at density 1 and reads the pixel at
        // (27, 27) near the bottom right corner.
        fun corner(dot: Color?) = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB).apply {
            createGraphics().drawImage(DotPainter(ColorPainter(Color.Black), dot).toAwtImage(Density(1f), LayoutDirection.Ltr, Size(32f, 32f)), 0, 0, null)
        }.getRGB(27, 27)
        // With a dot colour that pixel takes the dot's colour. With null it stays the black of the
        // icon underneath.
        assertEquals(TRAY_GREEN.toArgb(), corner(TRAY_GREEN))
        assertEquals(Color.Black.toArgb(), corner(null))
    }

    @Test
    fun modeSwitchSetsTheModeAndShowsItsHint() = runComposeUiTest {
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
        setContent { VpnTheme { ModeSwitch() } }
        // In Proxy mode the hint shows the SOCKS5 address with the default port, and the Telegram
        // proxy control is present.
        onNodeWithText("SOCKS5 127.0.0.1:${WindowsSettings.DEFAULT_PROXY_PORT}").assertExists()
        onNodeWithContentDescription(TELEGRAM_PROXY).assertExists()
        // Choosing "Система" selects SystemProxy and removes the Telegram control.
        onNodeWithText("Система").performClick()
        assertEquals(WindowsConnectionMode.SystemProxy, WindowsSettings.mode.value)
        onNodeWithText("Браузеры и большинство программ").assertExists()
        onNodeWithContentDescription(TELEGRAM_PROXY).assertDoesNotExist()
        // The TUN hint says that all traffic goes through and that admin rights are needed.
        onNodeWithText("TUN").performClick()
        onNodeWithText("Весь трафик · нужны права админа").assertExists()
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
    }

    @Test
    fun questionButtonOpensAndClosesTheModesHelp() = runComposeUiTest {
        setContent { VpnTheme { ModeSwitch() } }
        onNodeWithText("?").performClick()
        onNodeWithText("Какой режим выбрать?").assertExists()
        onNodeWithText("Закрыть").performClick()
        onNodeWithText("Какой режим выбрать?").assertDoesNotExist()
    }

    @Test
    fun telegramLinkOnlyInProxyModeAndAFailedOpenIsLogged() {
        // The link carries the loopback host and the given port, and SystemProxy and Tunnel give
        // null.
        assertEquals("tg://socks?server=127.0.0.1&port=1080", telegramDeepLink(WindowsConnectionMode.Proxy, 1080))
        assertNull(telegramDeepLink(WindowsConnectionMode.SystemProxy, 1080))
        assertNull(telegramDeepLink(WindowsConnectionMode.Tunnel, 1080))
        StandIns.start()
        // The scheme is registered before opening, and the open is still expected to fail here.
        WindowsIntegration.registerScheme()
        // off Windows ShellExecute fails: the opener says so and logs it
        assertFalse(DesktopLinks.open("tg://socks?server=127.0.0.1&port=1080"))
        // The failure is expected as an App entry in WindowsLogs naming the link.
        assertTrue(WindowsLogs.entries.value.any { it.kind == WindowsLogs.Kind.App && "could not open tg://socks" in it.text })
    }
}
