package com.example.vpnservice

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.update.WindowsUpdater
import com.example.vpnservice.windows.startDesktop
import java.io.File
import java.net.Socket

/** The program started as main() starts it, and the stand-in account server of stubs/ on 127.0.0.1:18931. */
object StandIns {
    const val USER = "demo"
    const val PASSWORD = "secret"
    val base = System.getProperty("basedir") ?: ".."

    private val started by lazy {
        startDesktop()
        val server = ProcessBuilder(
            "java", "$base/stubs/AccountServer.java", "--port", "18931", "--user", "$USER:$PASSWORD",
            "--server", "Локальный=127.0.0.1:18931", "--server", "Сломанный=127.0.0.1:9",
            "--update", "stable=7,2.0.0,$base/pom.xml", "--geo", "$base/stubs/geo", "--reports", "reports.jsonl",
        ).redirectErrorStream(true).redirectOutput(File("account-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        while (runCatching { Socket("127.0.0.1", 18931).close() }.isFailure) Thread.sleep(100)
    }

    fun start() = started

    /** Logged in, with the servers loaded and [server] picked; the update banner's offer is in, so Home no longer moves. */
    suspend fun login(server: String = "Локальный") {
        start()
        AppContainer.createAuthViewModel().login(USER, PASSWORD)
        AppContainer.selectServer(AppContainer.servers.value.first { it.name == server })
        WindowsUpdater.check()
    }
}
