/*
 * Checks WindowsSettings defaults and persistence in settings.properties under appData. load()
 * rereads the file, so changing values and loading again proves they were written. Any existing
 * file is kept as bytes and written back at the end, and settings are then reloaded from it.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.StandIns
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsTest {
    @Test
    fun defaultsThenSavedValuesSurviveARestart() {
        StandIns.start()
        val file = File(WindowsIntegration.appData, "settings.properties")
        val kept = file.takeIf { it.exists() }?.readBytes()
        file.delete()
        WindowsSettings.load()
        // With no file the order is mode Proxy, autoConnect false, closeToTray true, tunSingBox
        // false and proxy port 10808. The port keeps 10808 after the second load because it is
        // never set.
        assertEquals(listOf(WindowsConnectionMode.Proxy, false, true, false, 10808), snapshot())
        WindowsSettings.setMode(WindowsConnectionMode.Tunnel)
        WindowsSettings.setAutoConnect(true)
        WindowsSettings.setCloseToTray(false)
        WindowsSettings.setTunSingBox(true)
        WindowsSettings.load()
        assertEquals(listOf(WindowsConnectionMode.Tunnel, true, false, true, 10808), snapshot())
        kept?.let(file::writeBytes)
        WindowsSettings.load()
    }

    private fun snapshot() = WindowsSettings.run {
        listOf(mode.value, autoConnect.value, closeToTray.value, tunSingBox.value, proxyPort.value)
    }
}
