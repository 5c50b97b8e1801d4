/*
 * Builds the desktop tray icon and its menu from several state flows, recomposing whenever any of
 * them changes. The connection state picks a dot color and, when connected, a ping badge from the
 * latest monitor snapshot. The icon painter is rebuilt only when its inputs change. Menu items
 * call the connection and settings objects directly. `onOpen` is the fallback whenever a connect
 * attempt from the menu does not start.
 */
package com.example.vpnservice.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray

import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsSettings

/**
 * Иконка в системном трее + меню.
 *
 * `onOpen` открывает главное окно (клик по иконке, пункт «Открыть» и «Подключить»,
 * если подключение не началось). Режим (прокси/системный/TUN) переключается
 * чекбоксами прямо здесь, без открытия главного окна; статус и пинг — в строке меню
 * и в тултипе иконки, по данным [VpnStatusRepository].
 */
/** Цвет точки-индикатора на иконке в трее. */
val TRAY_GREEN = Color(0xFF2EBD6B)
val TRAY_AMBER = Color(0xFFF2A93B)
val TRAY_RED = Color(0xFFE5484D)

/** Пинг, начиная с которого бейдж становится янтарным. */
private const val SLOW_PING_MS = 300L

@Composable
fun ApplicationScope.AppTray(
    icon: Painter,
    onOpen: () -> Unit,
    onExit: () -> Unit,
) {
    // Each `collectAsState` makes the tray recompose on its flow's change, so the label, icon and
    // checkboxes track the current values without manual refresh.
    val connState by VpnStatusRepository.state.collectAsState()
    val active by WindowsConnection.activeServer.collectAsState()
    val mode by WindowsSettings.mode.collectAsState()
    val proxyPort by WindowsSettings.proxyPort.collectAsState()
    val launchAtLogin by WindowsIntegration.launchAtLogin.collectAsState()
    val closeToTray by WindowsSettings.closeToTray.collectAsState()
    val monitor by VpnStatusRepository.monitor.collectAsState()

    // Цвет точки на иконке по состоянию подключения.
    val statusInd = when (connState) {
        VpnConnectionState.Connected -> TRAY_GREEN
        // Amber is shared with slow-ping badges; states not matched here leave the dot color null.
        VpnConnectionState.Connecting, VpnConnectionState.Disconnecting -> TRAY_AMBER
        is VpnConnectionState.Error -> TRAY_RED
        else -> null
    }
    // A badge is considered only while Connected with a snapshot present; `pingBadge` can still
    // return null when there is no latency, and then the dot painter is used instead.
    val badge = if (connState == VpnConnectionState.Connected) monitor?.let { pingBadge(it) } else null
    // measurer один на композицию.
    val textMeasurer = remember { TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr) }
    // Keyed on icon, dot color and badge, so a new painter is created only when one of them
    // changes; `textMeasurer` is left out of the keys because it is remembered once.
    val trayIcon = remember(icon, statusInd, badge) {
        if (badge != null) BadgePainter(icon, badge, textMeasurer) else DotPainter(icon, statusInd)
    }

    // Строка меню — статус, имя сервера и пинг или «сервер не отвечает».
    val statusLabel = when (connState) {
        VpnConnectionState.Connected -> {
            val name = active?.let { " · ${it.name}" }.orEmpty()
            val health = when {
                // Down is checked before latency, so "not responding" is shown even if the
                // snapshot still carries a latency value.
                monitor?.health == TunnelHealth.Down -> " · сервер не отвечает"
                monitor?.latencyMs != null -> " · ${monitor?.latencyMs} мс"
                else -> ""
            }
            "Подключено$name$health"
        }

        VpnConnectionState.Connecting -> "Подключение…"
        VpnConnectionState.Disconnecting -> "Отключение…"
        is VpnConnectionState.Error -> "Ошибка подключения"
        else -> "Не подключено"
    }

    Tray(
        icon = trayIcon,
        tooltip = "SpeedFix — $statusLabel",
        onAction = onOpen, // клик по иконке трея → открыть окно
    ) {
        // Disabled item that only repeats the status line in the menu.
        Item(statusLabel, enabled = false, onClick = {})
        Separator()
        when (connState) {
            // Connecting also offers Disconnect, so an attempt in progress can be cancelled from
            // the tray.
            VpnConnectionState.Connected, VpnConnectionState.Connecting ->
                Item("Отключить", onClick = WindowsConnection::disconnect)

            VpnConnectionState.Disconnecting ->
                Item("Отключение…", enabled = false, onClick = {})

            else -> Item(
                "Подключить",
                onClick = {
                    val started = WindowsConnection.connectSelected()
                    if (!started) onOpen() // подключение не началось — открыть окно
                },
            )
        }
        Separator()
        // Переключение режима подключения прямо из меню.
        CheckboxItem(
            "Прокси SOCKS5 (127.0.0.1:$proxyPort)",
            checked = mode == WindowsConnectionMode.Proxy,
        ) { WindowsSettings.setMode(WindowsConnectionMode.Proxy) }
        CheckboxItem(
            "Системный прокси",
            checked = mode == WindowsConnectionMode.SystemProxy,
        ) { WindowsSettings.setMode(WindowsConnectionMode.SystemProxy) }
        CheckboxItem(
            "TUN (весь трафик)",
            checked = mode == WindowsConnectionMode.Tunnel,
        ) { WindowsSettings.setMode(WindowsConnectionMode.Tunnel) }
        // Только в режиме прокси: передать локальный прокси в Telegram.
        if (mode == WindowsConnectionMode.Proxy) {
            // Shown only in SOCKS5 proxy mode, since the local proxy address is what gets passed
            // on.
            Item("Подключить этот прокси в Telegram…", onClick = WindowsIntegration::openTelegramProxy)
        }
        Separator()
        // The autostart checkbox appears only when `canLaunchAtLogin` is true; otherwise the
        // section holds just the close-to-tray option.
        if (WindowsIntegration.canLaunchAtLogin) {
            CheckboxItem(
                "Запускать при входе в Windows",
                checked = launchAtLogin,
                onCheckedChange = WindowsIntegration::setLaunchAtLogin,
            )
        }
        CheckboxItem(
            "Сворачивать в трей при закрытии",
            checked = closeToTray,
            onCheckedChange = WindowsSettings::setCloseToTray,
        )
        Separator()
        Item("Открыть SpeedFix", onClick = onOpen)
        // Only sets the `LogsWindow.open` flag; whatever observes that flag shows the window.
        Item("Логи", onClick = { LogsWindow.open = true })
        Item("Выход", onClick = onExit)
    }
}

/** Бейдж пинга для иконки по снимку монитора; null — замера нет. */
fun pingBadge(snapshot: MonitorSnapshot): PingBadge? {
    val ms = snapshot.latencyMs
    // Order matters: Down yields a red "!" even without a latency; otherwise a missing latency
    // gives no badge. With health not Suspect or Slow, 120 ms gives a green "120" and 450 ms gives
    // an amber "450", because 450 ≥ `SLOW_PING_MS` (300). Suspect or Slow health turns the badge
    // amber at any ping.
    return when {
        snapshot.health == TunnelHealth.Down ->
            PingBadge("!", TRAY_RED)

        ms == null -> null
        snapshot.health == TunnelHealth.Suspect ||
            snapshot.health == TunnelHealth.Slow ||
            ms >= SLOW_PING_MS ->
            PingBadge(pingText(ms), TRAY_AMBER)

        else -> PingBadge(pingText(ms), TRAY_GREEN)
    }
}

/**
 * Values above 999 collapse to one fixed label: 999 prints "999", while 1000 or 1500 print "1с+".
 */
private fun pingText(ms: Long): String = if (ms > 999) "1с+" else "$ms"
