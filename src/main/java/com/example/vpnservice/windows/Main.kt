/*
 * Starts the desktop app. main claims a single instance, checks whether an update install is
 * finishing or still running, may relaunch elevated, runs shared setup and Windows integration,
 * then stays in the Compose application loop. Window visibility, tray actions and external show
 * requests are kept in Compose state; closing hides the window to the tray or quits, depending on
 * the setting. When the loop returns, quit shuts the connection down and ends the process.
 */
package com.example.vpnservice.windows

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.ui.home.HomeTour
import com.example.vpnservice.ui.native_.startWindowsApp
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.PlatformFeatures
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.update.WindowsUpdater
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsFirewall
import com.example.vpnservice.vpn.WindowsSettings

import java.awt.Dimension

import javax.swing.JOptionPane

import kotlin.system.exitProcess

private const val UPDATE_BASE_URL = "https://updates.example"

fun main(args: Array<String>) {
    // Set first, so any quit triggered through WindowsIntegration goes through the same shutdown
    // path.
    WindowsIntegration.onQuit = { quit() }

    // When claimInstance returns false, the process exits with code 0 before any other setup.
    if (!WindowsIntegration.claimInstance(args)) exitProcess(0)

    if (WindowsIntegration.AFTER_INSTALL_ARG in args) {
        // запущены после установки обновления — отмечаем её завершение
        WindowsUpdater.installFinished()
    } else if (WindowsUpdater.installInProgress()) {
        // установка ещё идёт — не запускаемся параллельно с ней
        JOptionPane.showMessageDialog(
            null,
            "SpeedFix обновляется. Он запустится сам, когда установка закончится.",
            "SpeedFix",
            JOptionPane.INFORMATION_MESSAGE,
        )
        exitProcess(0)
    }

    // When relaunchElevated returns true, this process exits, so everything below runs only in the
    // process that continues.
    if (WindowsIntegration.relaunchElevated(args)) exitProcess(0)

    startDesktop()
    WindowsFirewall.checkOnStart()
    WindowsIntegration.openLinks(args.toList())
    WindowsIntegration.registerScheme()
    WindowsIntegration.initLaunchAtLogin()

    // автоподключение при старте, если оно включено в настройках
    if (WindowsSettings.autoConnect.value) WindowsConnection.requestConnect()

    // exitProcessOnExit = false lets application return, so the quit() call after it still shuts
    // the connection down.
    application(exitProcessOnExit = false) {
        // Launching with the background argument starts with only the tray icon visible.
        var windowVisible by remember { mutableStateOf(!args.contains(WindowsIntegration.BACKGROUND_ARG)) }
        val appIcon = remember {
            BitmapPainter(
                loadImageBitmap(Main::class.java.getResourceAsStream("/app.png")!!),
            )
        }

        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            size = DpSize(1120.dp, 780.dp),
        )

        val closeToTray by WindowsSettings.closeToTray.collectAsState()
        val showRequested by WindowsIntegration.showRequests.collectAsState()

        // showRequested is a counter: each new value re-runs the effect and shows the window
        // again, while the initial 0 is ignored.
        LaunchedEffect(showRequested) {
            if (showRequested > 0) {
                windowVisible = true
                windowState.isMinimized = false
            }
        }

        AppTray(
            icon = appIcon,
            onOpen = {
                windowVisible = true
                windowState.isMinimized = false
            },
            onExit = { quit() },
        )

        // The close button reads closeToTray as it is at that moment, hiding the window or
        // quitting the app.
        Window(
            onCloseRequest = {
                if (closeToTray) windowVisible = false else quit()
            },
            state = windowState,
            visible = windowVisible,
            title = "SpeedFix",
            icon = appIcon,
        ) {
            window.minimumSize = Dimension(880, 620)

            // Raises the native window after the outer effect has made it visible and restored it.
            LaunchedEffect(showRequested) {
                if (showRequested > 0) window.toFront()
            }

            // когда начинается установка обновления, сворачиваем окно
            LaunchedEffect(Unit) {
                // The collection lasts as long as the window content, minimising the window each
                // time installStarted emits.
                WindowsUpdater.installStarted.collect { windowState.isMinimized = true }
            }

            VpnTheme {
                ThemedChrome()
                DesktopShell()
            }

            // Called inside the main window, so the debug login only happens while that window's
            // content is composed.
            DebugLoginIfAsked()
        }

        // окно логов открывается отдельно от главного
        if (LogsWindow.open) {
            // The log window has its own window state and is removed from composition when
            // LogsWindow.open becomes false.
            Window(
                onCloseRequest = { LogsWindow.open = false },
                state = rememberWindowState(size = DpSize(1100.dp, 640.dp)),
                title = "Логи — SpeedFix",
                icon = appIcon,
            ) { LogsScreen() }
        }
    }

    // Reached once the application loop ends; quit never returns.
    quit()
}

/** Общая инициализация, не зависящая от окна. */
fun startDesktop() {
    // Debug mode comes only from the speedfix.debug system property being exactly "true".
    val debug = System.getProperty("speedfix.debug") == "true"
    startWindowsApp(
        version = System.getProperty("speedfix.version") ?: "dev",
        versionCode = System.getProperty("speedfix.versionCode")?.toIntOrNull() ?: 0,
        debug = debug,
        // в дебаге адрес переопределяется через переменную окружения, иначе остаётся основной
        updateBaseUrl = if (debug) {
            (System.getenv("SPEEDFIX_UPDATE_URL") ?: "").trimEnd('/')
        } else {
            UPDATE_BASE_URL
        },
    )
    // Set after startWindowsApp, before HomeTour.init and before any window is composed.
    PlatformFeatures.current = WindowsPlatformFeatures
    HomeTour.init()

    // при завершении JVM закрываем подключение
    Runtime.getRuntime().addShutdownHook(Thread { WindowsConnection.shutdown() })
}

/** Единая точка выхода: закрывает подключение и завершает процесс. */
private fun quit(): Nothing {
    // exitProcess also runs the shutdown hook registered in startDesktop, so on this path shutdown
    // is called a second time.
    WindowsConnection.shutdown()
    exitProcess(0)
}

/** Красит системную рамку окна под цвета текущей темы. */
@Composable
private fun FrameWindowScope.ThemedChrome() {
    val scheme = MaterialTheme.colorScheme
    // Uses a 0.5 luminance threshold: for example, a surface with all channels at 0.1 gives 0.1
    // and gets dark chrome.
    val dark = scheme.surface.luminance() < .5f
    // Re-applied whenever the theme's surface colour or dark flag changes.
    LaunchedEffect(scheme.surface, dark) {
        WindowChrome.apply(window.windowHandle, dark, scheme.surface, scheme.onSurface)
    }
}

/**
 * Быстрый вход в дебаге.
 *
 * Логин и пароль берутся из переменной окружения `SPEEDFIX_DEBUG_LOGIN` в виде `логин:пароль`.
 */
@Composable
fun DebugLoginIfAsked() {
    if (!AppInfo.isDebug) return
    // split with limit 2 keeps any further colons in the password, so "a:b:c" gives login "a" and
    // password "b:c".
    val credentials = System.getenv("SPEEDFIX_DEBUG_LOGIN")?.split(':', limit = 2) ?: return
    // An empty or colon-free variable gives one part, and no login is attempted.
    if (credentials.size != 2) return

    // Runs once per entry into composition, and only when no session id is present.
    LaunchedEffect(Unit) {
        // сессия уже есть — повторно не входим
        if (AppContainer.authSession.currentSessionId == null) {
            AppContainer.createAuthViewModel().login(credentials[0], credentials[1])
        }
    }
}

/** Яркость цвета по весам каналов без линеаризации. */
private fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/**
 * Serves only as the class used to load the app icon resource.
 */
private object Main
