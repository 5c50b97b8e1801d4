/*
 * Runs one connection at a time. start writes a JSON config for the core, launches the core
 * process and runs a coroutine that waits for the local proxy port, turns on the system proxy in
 * proxy mode and probes latency on a fixed interval. Progress and results go to
 * VpnStatusRepository. job holds the running coroutine and core holds the process; start and stop
 * are synchronized on the object. stop cancels the coroutine before killing the process, which
 * lets run tell a user stop apart from the core exiting on its own. Each attempt files at most one
 * quality test through WindowsQualityReports.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.monitor.snapshotOf
import com.example.vpnservice.geodata.WindowsSmartRouting
import com.example.vpnservice.windows.WindowsIntegration
import com.example.vpnservice.windows.WindowsPrograms
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONObject

/** Сервер из списка сервера аккаунтов. */
data class Server(val id: String, val name: String, val host: String, val port: Int)

/** Подключение: конфиг и процесс ядра, системный прокси, монитор. */
object WindowsConnection {
    /**
     * Pause between latency probes once connected. PORT_WAIT_MS limits how long the core may take
     * to open its local port before it is destroyed.
     */
    private const val PROBE_INTERVAL_MS = 5000L
    private const val PORT_WAIT_MS = 15_000L

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the whole scope, so later
     * starts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _activeServer = MutableStateFlow<Server?>(null)
    val activeServer = _activeServer.asStateFlow()
    /**
     * job is the current run coroutine and is null when idle; stop treats null as nothing to stop.
     * core is set by run once the process exists, so stop can kill it.
     */
    private var job: Job? = null
    private var core: Process? = null

    /** Ядро рядом с лаунчером; системное свойство speedfix.core указывает другое. */
    val corePath: String
        get() = System.getProperty("speedfix.core") ?: File(
            File(ProcessHandle.current().info().command().orElse("")).parentFile,
            WindowsPrograms.CORE_EXE,
        ).path

    /** Порт потока логов ядра. */
    fun apiPort(proxyPort: Int) = proxyPort + 1

    /** false — нет сессии или не выбран сервер. */
    fun connectSelected(): Boolean {
        // Without a session, connecting is refused before any state changes.
        if (AppContainer.authSession.currentSessionId == null) return false
        start(AppContainer.selectedServer.value ?: return false)
        return true
    }

    /** Подключается, как только появится выбранный сервер. */
    fun requestConnect() {
        // Loads the server list only when it is empty, then suspends until some server is
        // selected. If none is ever selected, this coroutine stays suspended.
        scope.launch {
            if (AppContainer.servers.value.isEmpty()) AppContainer.loadServers()
            AppContainer.selectedServer.first { it != null }
            connectSelected()
        }
    }

    fun disconnect() {
        // stop blocks for up to 3 s while the core exits, so it runs on the IO scope instead of
        // the caller's thread. shutdown calls it directly.
        scope.launch { stop() }
    }

    /** Блокирующая остановка: ядро и системный прокси. */
    fun shutdown() = stop()

    fun reconnectIfConnected() {
        // Restarts only when a server is active and the state is Connected or Connecting. In any
        // other state nothing is restarted, and the new settings are used by the next start.
        val server = _activeServer.value ?: return
        val state = VpnStatusRepository.state.value
        if (state == VpnConnectionState.Connected || state == VpnConnectionState.Connecting) start(server)
    }

    @Synchronized
    private fun start(server: Server) {
        // Any running connection is torn down first, so at most one run coroutine is tracked in
        // job.
        stop()
        _activeServer.value = server
        VpnStatusRepository.setState(VpnConnectionState.Connecting)
        job = scope.launch { run(server) }
    }

    @Synchronized
    private fun stop() {
        // With no job this returns at once, so a second stop, or a stop before any start, leaves
        // the state alone.
        val running = job ?: return
        job = null
        VpnStatusRepository.setState(VpnConnectionState.Disconnecting)
        // The coroutine is cancelled before the core is destroyed. When waitFor returns in run,
        // ensureActive then throws, so run does not overwrite Disconnected with an Error.
        running.cancel()
        core?.let {
            it.destroy()
            // Asks the process to exit, then kills it forcibly if it is still alive after 3 s.
            if (!it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly()
        }
        core = null
        release(VpnConnectionState.Disconnected)
    }

    /** Системный прокси возвращён, замеров нет; итоговое состояние. */
    private fun release(state: VpnConnectionState) {
        SystemProxy.restore()
        VpnStatusRepository.publishMonitor(null)
        VpnStatusRepository.publishExitIp(null)
        VpnStatusRepository.setState(state)
    }

    /**
     * coroutineScope makes the monitor a child of this coroutine: it is cancelled along with run,
     * and run returns only after it ends.
     */
    private suspend fun run(server: Server) = coroutineScope {
        val mode = WindowsSettings.mode.value
        val port = WindowsSettings.proxyPort.value
        val startedAt = System.currentTimeMillis()
        // tested keeps the report to one per attempt. The first probe result is reported, or a
        // failure if the core never starts or exits before any probe. Example: a first probe of
        // 240 ms that finishes 1.8 s after start gives ok=true, connectMs≈1800, latencyMs=240.
        var tested = false
        fun test(latencyMs: Long?) {
            if (tested) return
            tested = true
            WindowsQualityReports.add(server.name, mode, latencyMs != null, System.currentTimeMillis() - startedAt, latencyMs)
        }

        var lastError: String? = null
        // The config goes to core.json in app data. The core is started with "run -c <path>", with
        // its error stream merged into its output.
        val process = runCatching {
            val config = File(WindowsIntegration.appData, "core.json")
            config.writeText(
                coreConfig(server, mode, port, WindowsSettings.tunSingBox.value, WindowsAppRouting.config.value.packageNames),
            )
            ProcessBuilder(corePath, "run", "-c", config.path).redirectErrorStream(true).start()
        }.getOrElse {
            test(null)
            VpnStatusRepository.setState(VpnConnectionState.Error("Не удалось запустить ядро: ${it.message}"))
            return@coroutineScope
        }
        core = process
        // A daemon thread reads the core output. The text after the level of the last ERROR or
        // FATAL line becomes the error message if the core exits.
        val output = thread(isDaemon = true, name = "speedfix-core-out") {
            process.inputStream.bufferedReader().forEachLine {
                if (it.startsWith("ERROR") || it.startsWith("FATAL")) lastError = it.substringAfter(' ')
            }
        }

        // Polls every 100 ms until the port accepts connections or the core dies. After 15 s the
        // core is destroyed, and the loop ends once the process is no longer alive.
        val deadline = System.currentTimeMillis() + PORT_WAIT_MS
        while (process.isAlive && !portOpen(port)) {
            if (System.currentTimeMillis() > deadline) process.destroy()
            delay(100)
        }
        // If the core already died while waiting, the monitor does nothing, and waitFor below
        // returns at once.
        val monitor = launch {
            if (!process.isAlive) return@launch
            // Only SystemProxy mode points Windows at the local port. Tunnel mode uses the tun
            // inbound from the config.
            if (mode == WindowsConnectionMode.SystemProxy) SystemProxy.enable("127.0.0.1:$port")
            VpnStatusRepository.setState(VpnConnectionState.Connected)
            val probes = mutableListOf<Long?>()
            while (true) {
                val latency = probe(port)
                test(latency)
                probes += latency
                // Keeps the last 10 results, newest at the end, as snapshotOf expects. For
                // example, three failed probes in a row mark the tunnel Down.
                if (probes.size > 10) probes.removeAt(0)
                VpnStatusRepository.publishMonitor(snapshotOf(probes))
                delay(PROBE_INTERVAL_MS)
            }
        }
        // runInterruptible lets cancellation from stop interrupt the blocking waitFor.
        val code = runInterruptible { process.waitFor() }
        // ядро завершилось само: stop() отменил бы эту корутину раньше
        monitor.cancel()
        // Gives the reader thread up to 1 s to drain the last lines, so lastError is set before it
        // is used.
        output.join(1000)
        // When stop cancelled this coroutine it throws here, so only a core that exited on its own
        // reports an Error.
        ensureActive()
        test(null)
        release(VpnConnectionState.Error(lastError ?: "Ядро завершилось с кодом $code"))
    }

    /** Задержка запроса к серверу аккаунтов через локальный прокси; попутно — внешний IP. */
    private fun probe(port: Int): Long? {
        val started = System.nanoTime()
        // Any failure counts as a failed probe and returns null: a 5 s timeout, an HTTP error or a
        // refused port. The measured time covers the whole request through the proxy.
        val ip = runCatching { AccountApi.request("/api/ip", proxyPort = port, timeoutMs = 5000).trim() }.getOrNull()
            ?: return null
        VpnStatusRepository.publishExitIp(ip)
        // Nanoseconds to milliseconds, e.g. 240_000_000 ns gives 240.
        return (System.nanoTime() - started) / 1_000_000
    }

    /**
     * True when something on loopback accepts a TCP connection on the port within 200 ms.
     */
    private fun portOpen(port: Int) = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
    }.isSuccess

    /** Конфиг ядра: локальный вход на [port], TUN в режиме Tunnel, сервер как выход, правила обхода. */
    internal fun coreConfig(
        server: Server,
        mode: WindowsConnectionMode,
        port: Int,
        tunSingBox: Boolean,
        programs: List<String>,
    ): String {
        // The mixed inbound on the proxy port is always present. The probes and the system proxy
        // use it.
        val inbounds = JSONArray()
            .put(JSONObject().put("type", "mixed").put("tag", "local").put("listen", "127.0.0.1").put("listen_port", port))
        if (mode == WindowsConnectionMode.Tunnel) {
            inbounds.put(JSONObject().put("type", "tun").put("tag", "tun").put("engine", if (tunSingBox) "sing-box" else "wintun"))
        }
        val rules = JSONArray()
        // Selected programs are matched by process path and sent direct. This rule is placed
        // before the smart-routing rule, and "final" names proxy as the outbound for everything
        // else.
        if (programs.isNotEmpty()) rules.put(JSONObject().put("process_path", JSONArray(programs)).put("outbound", "direct"))
        WindowsSmartRouting.rule()?.let(rules::put)
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("api", JSONObject().put("listen", "127.0.0.1:${apiPort(port)}"))
            .put("inbounds", inbounds)
            .put(
                "outbounds",
                JSONArray()
                    .put(JSONObject().put("type", "proxy").put("tag", "proxy").put("server", server.host).put("server_port", server.port))
                    .put(JSONObject().put("type", "direct").put("tag", "direct")),
            )
            .put("route", JSONObject().put("rules", rules).put("final", "proxy"))
            .toString(2)
    }
}
