package com.example.vpnservice.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.di.AuthSession
import com.example.vpnservice.ui.App
import com.example.vpnservice.update.WindowsUpdater
import com.example.vpnservice.vpn.WindowsSettings
import com.example.vpnservice.windows.DebugLoginIfAsked
import com.example.vpnservice.windows.WindowsIntegration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AuthTest {
    private val session get() = AppContainer.authSession.currentSessionId

    @BeforeEach
    fun loggedOut() {
        StandIns.start()
        AppContainer.authSession.currentSessionId = null
    }

    @Test
    fun parseTakesOnlyLoginLinksWithAToken() {
        assertEquals(AuthDeepLink("a b"), AuthDeepLink.parse("SPEEDFIX://login?x=1&token=a%20b"))
        listOf("speedfix://login", "speedfix://login?token=", "speedfix://other?token=a", "https://login?token=a", "--background", "C:\\a b.exe")
            .forEach { assertNull(AuthDeepLink.parse(it), it) }
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreRefusedWithAMessage() = runBlocking {
        val auth = AppContainer.createAuthViewModel()
        auth.login(StandIns.USER, "")
        assertEquals("Введите логин и пароль", auth.error.value)
        auth.login(StandIns.USER, "wrong")
        assertEquals("Неверный логин или пароль", auth.error.value)
        assertNull(session)
    }

    @Test
    fun loginScreenThenServersFromTheAccountServerAndThePickIsKept() = runComposeUiTest {
        setContent { App() }
        onNodeWithText("Логин").performTextInput(StandIns.USER)
        onNodeWithText("Пароль").performTextInput(StandIns.PASSWORD)
        onNodeWithText("Войти").performClick()
        // the update banner comes in above the list and moves it; click once it is there
        waitUntil(timeoutMillis = 10_000) { AppContainer.servers.value.size == 2 && WindowsUpdater.offer.value != null }
        onNodeWithText("Сломанный").performClick()
        assertEquals("s2", WindowsSettings.get("server"))
        // a restart reads the same session
        assertEquals(session, AuthSession().currentSessionId)
    }

    @Test
    fun loginLinkFromTheStartArgumentsLogsIn() = runComposeUiTest {
        val token = AccountApi.request("/api/link", AccountApi.form("login" to StandIns.USER, "password" to StandIns.PASSWORD))
        setContent { App() }
        WindowsIntegration.openLinks(listOf("--background", "speedfix://login?token=$token"))
        waitUntil(timeoutMillis = 10_000) { session != null }
        // the token is one-time
        runBlocking { AppContainer.createAuthViewModel().apply { login(AuthDeepLink(token)) }.error.value }
            .let { assertEquals("Ссылка входа недействительна или уже использована", it) }
    }

    @Test
    fun debugLoginLogsInByItselfAtStart() = runComposeUiTest {
        setContent { DebugLoginIfAsked() }
        waitUntil(timeoutMillis = 10_000) { session != null }
    }
}
