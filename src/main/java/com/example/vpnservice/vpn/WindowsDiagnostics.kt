/*
 * Runs diagnostic checks in Step order on a background scope and publishes progress through a
 * single State flow. start resets every item to Pending. Each step is then marked Running and
 * replaced by its result, and at the end the advice of failed and warned steps is collected.
 * Checks pass data through the object: Internet stores the server's Date header in serverDateMs
 * and Time compares it with the local clock, so Internet must come before Time. Each one-click
 * fix, and stopDpi, sets a busy flag, does its work, clears the flag and reruns all checks.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.ui.platform.logInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.streams.toList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Диагностика: девять проверок по порядку, советы и исправления в один клик. */
object WindowsDiagnostics {
    /**
     * Declaration order is both the run order and the order of the collected advice.
     */
    enum class Step(val title: String, val advice: String) {
        Network("Сеть", "Проверьте подключение к интернету: кабель или Wi-Fi."),
        Internet("Интернет без VPN", "Сервер SpeedFix недоступен напрямую — проверьте интернет или попробуйте позже."),
        Time("Время", "Включите синхронизацию времени в параметрах Windows."),
        Firewall("Брандмауэр и антивирус", "Разрешите SpeedFix в брандмауэре и в исключениях антивируса."),
        ProxyPort("Порт прокси", "Закройте программу, занявшую порт прокси, или перезагрузите компьютер."),
        SystemProxy("Системный прокси Windows", "Сбросьте сторонний системный прокси."),
        OtherVpn("Другие VPN", "Отключите другие VPN: они мешают друг другу."),
        Dpi("zapret и GoodbyeDPI", "Завершите zapret и GoodbyeDPI на время работы SpeedFix."),
        Server("Подключение через сервер", "Выберите другой сервер или режим; в режиме TUN смените движок."),
    }

    /**
     * Skipped means the check could not be made. Only Failed and Warning contribute advice.
     */
    enum class Status { Pending, Running, Ok, Warning, Failed, Skipped }

    /**
     * Each value has a matching public method below that applies the fix and then reruns the
     * checks.
     */
    enum class Action { FixFirewall, SwitchTunEngine, ResetProxy, StopDpi }

    data class Item(
        val step: Step,
        val status: Status,
        val detail: String? = null,
        val action: Action? = null,
        val actionLabel: String? = null,
    )

    /**
     * running is true during a pass and finished after a full pass. fixing and stoppingDpi are
     * true while a fix is in progress.
     */
    data class State(
        val running: Boolean = false,
        val fixing: Boolean = false,
        val stoppingDpi: Boolean = false,
        val finished: Boolean = false,
        val items: List<Item> = emptyList(),
        val advice: List<String> = emptyList(),
    )

    /**
     * Matched as prefixes of the lower-cased executable file name, so suffixes and the .exe
     * extension still match.
     */
    private val DPI_NAMES = listOf("winws", "goodbyedpi", "zapret")
    /**
     * Case-insensitive. Matches tap, tun, wg, ppp or utun as a whole word, optionally followed by
     * digits, or one of the three other words anywhere in the name.
     */
    private val VPN_ADAPTER = Regex("(?i)\\b(tap|tun|wg|ppp|utun)\\d*\\b|wireguard|openvpn|vpn")
    private val isWindows = System.getProperty("os.name").startsWith("Windows")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(State())
    val state = _state.asStateFlow()
    /**
     * Written by the Internet check and read by Time in the same pass. It is cleared first, so a
     * failed request leaves Time Skipped instead of using an old date.
     */
    private var serverDateMs: Long? = null

    /** [auto] — запуск при открытии экрана, а не кнопкой. */
    fun start(auto: Boolean = false) {
        // A start during a pass is ignored, including a rerun that a fix asks for while checks are
        // still running.
        if (_state.value.running) return
        logInfo("Diagnostics", if (auto) "проверка при открытии" else "проверка")
        // Every step is shown as Pending at once, so set can later replace items in place.
        _state.update { it.copy(running = true, finished = false, items = Step.entries.map { s -> Item(s, Status.Pending) }) }
        scope.launch {
            // A check that throws becomes Failed with the exception message, and the pass moves on
            // to the next step.
            for (step in Step.entries) {
                set(Item(step, Status.Running))
                set(runCatching { check(step) }.getOrElse { Item(step, Status.Failed, "Ошибка: ${it.message}") })
            }
            // Advice is built from the final items, keeping step order.
            _state.update { s ->
                s.copy(
                    running = false,
                    finished = true,
                    advice = s.items.filter { it.status == Status.Failed || it.status == Status.Warning }.map { it.step.advice },
                )
            }
        }
    }

    /**
     * The Boolean result is not used; the Firewall step in the rerun shows whether the rule now
     * exists.
     */
    fun fixFirewall() = fix { WindowsFirewall.fixFirewall() }

    /** Меняет движок TUN и ждёт переподключения. */
    fun switchTunEngine() = fix {
        // Flips the engine setting, then waits up to 15 s for the state to leave Connecting and
        // Disconnecting, so any reconnect has settled before the rerun. On timeout the rerun
        // starts anyway.
        WindowsSettings.setTunSingBox(!WindowsSettings.tunSingBox.value)
        withTimeoutOrNull(15_000) {
            VpnStatusRepository.state.first { it != VpnConnectionState.Connecting && it != VpnConnectionState.Disconnecting }
        }
    }

    fun resetProxy() = fix { SystemProxy.disable() }

    fun stopDpi() {
        _state.update { it.copy(stoppingDpi = true) }
        scope.launch {
            // Each found process is asked to exit and given up to 3 s. Errors from that wait are
            // ignored, and a process still alive is killed forcibly.
            dpiProcesses().forEach {
                it.destroy()
                runCatching { it.onExit().get(3, TimeUnit.SECONDS) }
                if (it.isAlive) it.destroyForcibly()
            }
            _state.update { it.copy(stoppingDpi = false) }
            start()
        }
    }

    /**
     * runCatching absorbs any error from block, so fixing is cleared and the checks rerun in every
     * case.
     */
    private fun fix(block: suspend () -> Unit) {
        _state.update { it.copy(fixing = true) }
        scope.launch {
            runCatching { block() }
            _state.update { it.copy(fixing = false) }
            start()
        }
    }

    /**
     * Replaces the item with the same step and keeps the list order.
     */
    private fun set(item: Item) = _state.update { s -> s.copy(items = s.items.map { if (it.step == item.step) item else it }) }

    /**
     * A process whose command is unavailable gets an empty name and never matches.
     */
    private fun dpiProcesses(): List<ProcessHandle> = ProcessHandle.allProcesses().filter { process ->
        val name = File(process.info().command().orElse("")).name.lowercase()
        DPI_NAMES.any { name.startsWith(it) }
    }.toList()

    /**
     * Interfaces that are up, not loopback and have at least one address.
     */
    private fun upInterfaces() = NetworkInterface.networkInterfaces()
        .filter { it.isUp && !it.isLoopback && it.inetAddresses().findAny().isPresent }.toList()

    private fun check(step: Step): Item {
        // Connection state, port and mode are read afresh for each check.
        val connected = VpnStatusRepository.state.value == VpnConnectionState.Connected
        val port = WindowsSettings.proxyPort.value
        val mode = WindowsSettings.mode.value
        return when (step) {
            Step.Network -> upInterfaces().map { it.displayName }.let {
                if (it.isEmpty()) Item(step, Status.Failed, "Нет активных сетевых подключений")
                else Item(step, Status.Ok, "Активны: ${it.joinToString()}")
            }

            Step.Internet -> {
                serverDateMs = null
                val started = System.nanoTime()
                // Opened without the local proxy. Reading responseCode sends the request, so any
                // HTTP status counts as Ok and only an exception makes the step Failed.
                val connection = AccountApi.open(AccountApi.baseUrl + "/api/ip")
                connection.responseCode
                // getHeaderFieldDate returns the default 0 when the header is missing, and takeIf
                // turns that into null.
                serverDateMs = connection.getHeaderFieldDate("Date", 0).takeIf { it > 0 }
                connection.disconnect()
                Item(step, Status.Ok, "Сервер отвечает напрямую за ${(System.nanoTime() - started) / 1_000_000} мс")
            }

            Step.Time -> {
                val date = serverDateMs ?: return Item(step, Status.Skipped, "Нет ответа сервера")
                // A positive drift means the local clock is ahead. E.g. 150 s ahead fails with "2
                // min" because of integer division, while 120 s is still Ok.
                val driftSec = (System.currentTimeMillis() - date) / 1000
                if (abs(driftSec) <= 120) Item(step, Status.Ok, "Расхождение с сервером ${abs(driftSec)} с")
                else Item(step, Status.Failed, "Часы ${if (driftSec > 0) "спешат" else "отстают"} на ${abs(driftSec) / 60} мин")
            }

            // null comes from coreAllowed when netsh cannot be run or fails.
            Step.Firewall -> when (WindowsFirewall.coreAllowed()) {
                null -> Item(step, Status.Skipped, "netsh недоступен: проверка работает только в Windows")
                true -> Item(step, Status.Ok, "Ядро разрешено в брандмауэре")
                false -> Item(step, Status.Warning, "Ядро не разрешено в брандмауэре", Action.FixFirewall)
            }

            Step.ProxyPort -> when {
                // Binding the port on loopback tests whether it is free. A busy port while
                // connected is attributed to the core; otherwise to another program.
                runCatching { ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close() }.isSuccess ->
                    Item(step, Status.Ok, "Порт $port свободен")
                connected -> Item(step, Status.Ok, "Порт $port занят ядром SpeedFix")
                else -> Item(step, Status.Failed, "Порт $port занят другой программой")
            }

            Step.SystemProxy -> {
                if (!isWindows) return Item(step, Status.Skipped, "Только в Windows")
                val proxy = SystemProxy.current()
                when {
                    proxy == null -> Item(step, Status.Ok, "Выключен")
                    // Counts as ours only when it is exactly the local port, a connection is up
                    // and the mode is SystemProxy. Any other value, including ours after a
                    // disconnect, offers a reset.
                    proxy == "127.0.0.1:$port" && connected && mode == WindowsConnectionMode.SystemProxy ->
                        Item(step, Status.Ok, "Включён прокси SpeedFix")
                    else -> Item(step, Status.Warning, "Включён прокси $proxy", Action.ResetProxy)
                }
            }

            // Adapters whose display name contains the app's own name are left out.
            Step.OtherVpn -> upInterfaces()
                .filter { VPN_ADAPTER.containsMatchIn(it.name) || VPN_ADAPTER.containsMatchIn(it.displayName) }
                .filterNot { it.displayName.contains("speedfix", ignoreCase = true) }
                .map { it.displayName }.let {
                    if (it.isEmpty()) Item(step, Status.Ok, "Не найдены")
                    else Item(step, Status.Warning, "Найдены: ${it.joinToString()}")
                }

            Step.Dpi -> dpiProcesses().map { File(it.info().command().orElse("")).name }.let {
                if (it.isEmpty()) Item(step, Status.Ok, "Не запущены")
                else Item(step, Status.Warning, "Запущены: ${it.joinToString()}", Action.StopDpi)
            }

            // When connected, asks the account API through the local port, and a failure in Tunnel
            // mode offers switching the engine. Otherwise it only tries a TCP connect to the
            // selected server within 5 s. If that throws, start's handler marks the step Failed.
            Step.Server -> if (connected) {
                val started = System.nanoTime()
                runCatching { AccountApi.request("/api/ip", proxyPort = port, timeoutMs = 5000).trim() }.fold(
                    { Item(step, Status.Ok, "Через сервер: IP $it, ${(System.nanoTime() - started) / 1_000_000} мс") },
                    {
                        Item(
                            step, Status.Failed, "Через сервер нет ответа: ${it.message}",
                            if (mode == WindowsConnectionMode.Tunnel) Action.SwitchTunEngine else null,
                        )
                    },
                )
            } else {
                val server = AppContainer.selectedServer.value ?: return Item(step, Status.Skipped, "Сервер не выбран")
                val started = System.nanoTime()
                Socket().use { it.connect(InetSocketAddress(server.host, server.port), 5000) }
                Item(step, Status.Ok, "Сервер ${server.name} доступен за ${(System.nanoTime() - started) / 1_000_000} мс")
            }
        }
    }
}
