package com.example.vpnservice.vpn

import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class WindowsConnectionMode { Proxy, SystemProxy, Tunnel }

/** Настройки клиента в settings.properties в папке программы. */
object WindowsSettings {
    /** Порт локального прокси (SOCKS5/HTTP); постоянный. */
    const val DEFAULT_PROXY_PORT = 10808

    private val file get() = File(WindowsIntegration.appData, "settings.properties")
    private val props = Properties()

    private val _mode = MutableStateFlow(WindowsConnectionMode.Proxy)
    val mode = _mode.asStateFlow()
    val proxyPort: StateFlow<Int> = MutableStateFlow(DEFAULT_PROXY_PORT)
    private val _autoConnect = MutableStateFlow(false)
    val autoConnect = _autoConnect.asStateFlow()
    private val _closeToTray = MutableStateFlow(true)
    val closeToTray = _closeToTray.asStateFlow()
    private val _tunSingBox = MutableStateFlow(false)
    val tunSingBox = _tunSingBox.asStateFlow()

    init {
        load()
    }

    /** Перечитывает файл. */
    @Synchronized
    fun load() {
        props.clear()
        runCatching { file.reader().use(props::load) }
        _mode.value = WindowsConnectionMode.entries.firstOrNull { it.name == get("mode") } ?: WindowsConnectionMode.Proxy
        _autoConnect.value = get("autoConnect") == "true"
        _closeToTray.value = get("closeToTray") != "false"
        _tunSingBox.value = get("tunSingBox") == "true"
    }

    /** Смена режима при подключении переподключает в новом режиме. */
    fun setMode(mode: WindowsConnectionMode) {
        if (set(_mode, "mode", mode)) WindowsConnection.reconnectIfConnected()
    }

    fun setAutoConnect(enabled: Boolean) {
        set(_autoConnect, "autoConnect", enabled)
    }

    fun setCloseToTray(enabled: Boolean) {
        set(_closeToTray, "closeToTray", enabled)
    }

    /** Движок TUN; в режиме Tunnel идущее подключение переподключается с ним. */
    fun setTunSingBox(enabled: Boolean) {
        if (set(_tunSingBox, "tunSingBox", enabled) && mode.value == WindowsConnectionMode.Tunnel) {
            WindowsConnection.reconnectIfConnected()
        }
    }

    private fun <T> set(flow: MutableStateFlow<T>, key: String, value: T): Boolean {
        if (flow.value == value) return false
        put(key, value.toString())
        flow.value = value
        return true
    }

    /** Прочие сохранённые значения (сессия, выбранный сервер, канал обновлений…). */
    @Synchronized
    fun get(key: String): String? = props.getProperty(key)

    /** null удаляет ключ. */
    @Synchronized
    fun put(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        runCatching {
            file.parentFile.mkdirs()
            file.writer().use { props.store(it, "SpeedFix") }
        }
    }
}
