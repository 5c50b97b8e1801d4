package com.example.vpnservice.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.vpnservice.auth.AuthViewModel
import com.example.vpnservice.auth.PendingAuthLink
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.ui.common.LocalWideLayout
import com.example.vpnservice.ui.common.verticalScrollWithBar
import com.example.vpnservice.ui.home.HomeTourCard
import com.example.vpnservice.ui.platform.PlatformFeatures
import com.example.vpnservice.ui.platform.QualityReportsSource
import com.example.vpnservice.ui.platform.TunEngineTip
import com.example.vpnservice.update.WhatsNew
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsSettings
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

internal enum class Screen { Home, Settings, AppRouting, GeoFilters, Diagnostics }

internal val DATE_TIME = SimpleDateFormat("dd.MM.yyyy HH:mm")

/**
 * Главный экран: вход, пока нет сессии, затем главная, настройки и экраны платформы.
 * С широкой раскладкой рисует её, сбросив LocalWideLayout, чтобы внутренний Main показал экраны.
 */
@Composable
fun Main(isTv: Boolean, extras: @Composable () -> Unit = {}) {
    val layout = LocalWideLayout.current
    if (layout != null && !isTv) {
        CompositionLocalProvider(LocalWideLayout provides null) {
            Box(Modifier.fillMaxSize().padding(24.dp, 16.dp), contentAlignment = Alignment.TopCenter) {
                Box(Modifier.widthIn(max = 760.dp)) { layout.content() }
            }
        }
        return
    }
    val session by AppContainer.authSession.sessionId.collectAsState()
    val auth = remember { AppContainer.createAuthViewModel() }
    // ссылка входа из аргументов запуска или от второго запуска; вход по ней не прерывается её изъятием
    LaunchedEffect(Unit) { PendingAuthLink.link.collect { if (it != null) PendingAuthLink.take()?.let { link -> auth.login(link) } } }
    LaunchedEffect(session) { if (session != null && AppContainer.servers.value.isEmpty()) AppContainer.loadServers() }
    WhatsNew.Dialog()
    if (session == null) return LoginScreen(auth)

    var screen by remember { mutableStateOf(Screen.Home) }
    val features = PlatformFeatures.current
    val home = { screen = Screen.Home }
    when (screen) {
        Screen.Home -> HomeScreen(features, extras) { screen = it }
        Screen.Settings -> SettingsScreen(features, home) { screen = it }
        Screen.AppRouting -> features.appRouting?.Screen(home, { screen = Screen.GeoFilters }, home)
        Screen.GeoFilters -> GeoFiltersScreen(onBack = home)
        Screen.Diagnostics -> features.diagnosticsScreen?.invoke(home, {}, {}, {})
    }
}

@Composable
private fun LoginScreen(auth: AuthViewModel) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val error by auth.error.collectAsState()
    val busy by auth.busy.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Вход в SpeedFix", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = { scope.launch { auth.login(login, password) } }, Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "Входим…" else "Войти")
        }
        Text(
            "Или откройте ссылку входа из письма — SpeedFix войдёт сам.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun HomeScreen(features: PlatformFeatures, extras: @Composable () -> Unit, open: (Screen) -> Unit) {
    val state by VpnStatusRepository.state.collectAsState()
    val monitor by VpnStatusRepository.monitor.collectAsState()
    val exitIp by VpnStatusRepository.exitIp.collectAsState()
    val servers by AppContainer.servers.collectAsState()
    val selected by AppContainer.selectedServer.collectAsState()
    val serversError by AppContainer.serversError.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().verticalScrollWithBar(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        features.updateBanner?.invoke()
        OutlinedCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        when (state) {
                            VpnConnectionState.Connected -> "Подключено"
                            VpnConnectionState.Connecting -> "Подключение…"
                            VpnConnectionState.Disconnecting -> "Отключение…"
                            is VpnConnectionState.Error -> "Ошибка подключения"
                            VpnConnectionState.Disconnected -> "Не подключено"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    val details = listOfNotNull(monitor?.latencyMs?.let { "пинг $it мс" }, exitIp?.let { "IP $it" })
                    if (details.isNotEmpty()) Text(details.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    (state as? VpnConnectionState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                }
                if (state == VpnConnectionState.Connected || state == VpnConnectionState.Connecting) {
                    Button(onClick = WindowsConnection::disconnect) { Text("Отключить") }
                } else {
                    Button(
                        onClick = { WindowsConnection.connectSelected() },
                        enabled = selected != null && state != VpnConnectionState.Disconnecting,
                    ) { Text("Подключить") }
                }
            }
        }
        Text("Сервер", style = MaterialTheme.typography.titleSmall)
        serversError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { scope.launch { AppContainer.loadServers() } }) { Text("Повторить") }
        }
        servers.forEach { server ->
            Row(
                Modifier.fillMaxWidth().selectable(selected == server, onClick = { AppContainer.selectServer(server) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected == server, onClick = null, modifier = Modifier.padding(8.dp))
                Text(server.name)
            }
        }
        features.connectionCard?.invoke()
        features.tunEngineTip?.let { TunEngineTipCard(it) }
        features.modesHelp?.invoke { open(Screen.Settings) }
        HomeTourCard()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { open(Screen.Settings) }) { Text("Настройки") }
            if (features.diagnosticsScreen != null) {
                OutlinedButton(onClick = { open(Screen.Diagnostics) }) { Text("Проверка подключения") }
            }
        }
        extras()
    }
}

@Composable
private fun TunEngineTipCard(tip: TunEngineTip) {
    if (!tip.applies()) return
    val toSingBox = tip.toSingBox()
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Если в режиме TUN сайты не открываются, попробуйте другой движок.", Modifier.weight(1f))
            TextButton(onClick = tip::switch) { Text(if (toSingBox) "Включить sing-box" else "Вернуть Wintun") }
        }
    }
}

@Composable
private fun SettingsScreen(features: PlatformFeatures, onBack: () -> Unit, open: (Screen) -> Unit) {
    val autoConnect by WindowsSettings.autoConnect.collectAsState()
    val programs = remember { features.appRouting?.load()?.packageNames?.size }
    Column(Modifier.fillMaxWidth().verticalScrollWithBar(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BackHeader("Настройки", onBack)
        SwitchRow("Подключаться при запуске", autoConnect, WindowsSettings::setAutoConnect)
        features.updatesCard?.invoke()
        features.qualityReports?.let { QualityReportsCard(it) }
        val wide = Modifier.fillMaxWidth()
        if (programs != null) OutlinedButton({ open(Screen.AppRouting) }, wide) { Text("Программы в обход VPN · $programs") }
        if (features.geoData != null) OutlinedButton({ open(Screen.GeoFilters) }, wide) { Text("Гео-фильтры") }
        if (features.diagnosticsScreen != null) OutlinedButton({ open(Screen.Diagnostics) }, wide) { Text("Проверка подключения") }
        OutlinedButton({ LogsWindow.open = true }, wide) { Text("Логи") }
    }
}

@Composable
private fun QualityReportsCard(reports: QualityReportsSource) {
    val status by reports.status.collectAsState()
    val scope = rememberCoroutineScope()
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Отчёты о качестве подключения", style = MaterialTheme.typography.titleMedium)
            Text(
                "Ждут отправки: ${status.waitingTests}" +
                    status.lastSentAtMs?.let { " · последняя отправка ${DATE_TIME.format(Date(it))}" }.orEmpty(),
            )
            Button(onClick = { scope.launch { reports.sendNow() } }, enabled = !status.sending && status.waitingTests > 0) {
                Text(if (status.sending) "Отправляем…" else "Отправить сейчас")
            }
        }
    }
}

@Composable
internal fun BackHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
