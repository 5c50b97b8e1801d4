package com.example.vpnservice.ui

import androidx.compose.runtime.Composable
import com.example.vpnservice.ui.theme.VpnTheme
import com.example.vpnservice.windows.DesktopShell
import com.example.vpnservice.windows.LogsCard
import com.example.vpnservice.windows.LogsWindow

/** Всё содержимое окна в теме; логи — на его месте, пока открыты (в оффскрин-сцене нет второго окна). */
@Composable
fun App() = VpnTheme {
    if (LogsWindow.open) LogsCard() else DesktopShell()
}
