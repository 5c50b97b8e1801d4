package com.example.vpnservice.vpn

import com.example.vpnservice.routing.AppRoutingConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Программы в обход VPN; хранятся в настройках, по строке на путь. */
object WindowsAppRouting {
    private val _config = MutableStateFlow(AppRoutingConfig())
    val config = _config.asStateFlow()

    fun load(): AppRoutingConfig =
        AppRoutingConfig(WindowsSettings.get(KEY)?.lines()?.filter { it.isNotBlank() }.orEmpty())
            .also { _config.value = it }

    /** Сохраняет, публикует и переподключает идущее подключение с новыми правилами. */
    fun save(config: AppRoutingConfig) {
        WindowsSettings.put(KEY, config.packageNames.joinToString("\n"))
        _config.value = config
        WindowsConnection.reconnectIfConnected()
    }

    private const val KEY = "appRouting"
}
