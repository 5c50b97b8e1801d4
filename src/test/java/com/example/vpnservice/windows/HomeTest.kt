/*
 * Tests the home screen composed by App(). The TUN cards follow the mode setting, the tip button
 * switches the TUN engine, the modes help card opens settings with back returning home, and the
 * tour card stays dismissed once its button is pressed. StandIns.login() runs before each test,
 * and tests that change the mode set it back to Proxy.
 */
package com.example.vpnservice.windows

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.ui.App
import com.example.vpnservice.ui.home.HomeTour
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsSettings
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class HomeTest {
    @BeforeEach
    fun loggedIn() = runBlocking { StandIns.login() }

    @Test
    fun tunCardsFollowTheModeAndTheTipFlipsTheEngine() = runComposeUiTest {
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
        setContent { App() }
        onNodeWithText("Режим TUN").assertDoesNotExist()
        // The mode is changed after composing, so the cards must react to the setting without a
        // new setContent.
        WindowsSettings.setMode(WindowsConnectionMode.Tunnel)
        onNodeWithText("Режим TUN").assertExists()
        val singBox = WindowsSettings.tunSingBox.value
        // The label depends on the current engine: with sing-box on it reads "Вернуть Wintun",
        // otherwise "Включить sing-box". The card may lie below the visible area, so the test
        // scrolls to it first.
        onNodeWithText(if (singBox) "Вернуть Wintun" else "Включить sing-box").performScrollTo().performClick()
        assertEquals(!singBox, WindowsSettings.tunSingBox.value)
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
    }

    @Test
    fun modesHelpCardOpensSettingsAndBackReturnsHome() = runComposeUiTest {
        setContent { App() }
        // More than one node can carry this text, so the first match is taken.
        onAllNodesWithText("Настройки").onFirst().performScrollTo().performClick()
        onNodeWithText("Подключаться при запуске").assertExists()
        onNodeWithContentDescription("Назад").performClick()
        // "Сервер" is only checked to confirm that the home screen is showing again.
        onNodeWithText("Сервер").assertExists()
    }

    @Test
    fun tourCardShowsUntilItsButtonAndStaysDone() = runComposeUiTest {
        // Clearing tourDone and calling init() again makes the tour card show.
        WindowsSettings.put("tourDone", null)
        HomeTour.init()
        setContent { App() }
        onNodeWithText("Понятно").performScrollTo().performClick()
        onNodeWithText("Как начать").assertDoesNotExist()
        // A second init() reloads the flag, so done must have been stored by the button.
        HomeTour.init()
        assertTrue(HomeTour.done.value)
    }
}
