package com.example.vpnservice.windows

import com.example.vpnservice.auth.AuthDeepLink
import com.example.vpnservice.auth.PendingAuthLink
import com.example.vpnservice.ui.platform.DesktopLinks
import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.vpn.WindowsSettings
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Windows-specific integration: single-instance handover, the `speedfix://`
 * scheme and Telegram deep links, UAC self-elevation, and launch at login
 * through the registry or the task scheduler.
 *
 * Most operations are best-effort: failures are logged or ignored.
 */
object WindowsIntegration {
    /** Path of the launcher `.exe`; null when the process runs under `java.exe`
     *  or the command isn't an `.exe`. */
    private val executable: String? by lazy {
        // Only an .exe launcher can be registered for startup, the scheme or runas.
        ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { it.endsWith(".exe", ignoreCase = true) && !File(it).name.equals("java.exe", ignoreCase = true) }
    }

    internal val appData = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SpeedFix")
    private val portFile = File(appData, "instance.port")

    /** Counter bumped whenever another launch asks this instance to show its window. */
    private val _showRequests = MutableStateFlow(0)
    val showRequests = _showRequests.asStateFlow()

    /** True when the process token is elevated. */
    val isElevated: Boolean by lazy { tokenInt(TokenElevation) == 1 }

    // ---- Single instance and UAC elevation ----------------------------------------------

    private var instanceLock: FileLock? = null
    private var instanceServer: ServerSocket? = null

    /** Ensures a single instance: returns false when another one already runs —
     *  then the launch arguments (a scheme link, a request to show the window)
     *  are forwarded to it, and the caller should exit. With --quit this
     *  always returns false. */
    fun claimInstance(args: Array<String>): Boolean {
        appData.mkdirs()
        // tryLock returns null while another process holds the lock. Any exception is also mapped
        // to null, so that case is treated as "another instance runs" too.
        val lock = runCatching {
            FileChannel.open(
                File(appData, "instance.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            ).tryLock()
        }.getOrNull()
        if (lock == null) {
            // The running instance may not have opened its socket yet: retry for ~5 s.
            repeat(HANDOVER_ATTEMPTS) {
                if (handOver(args)) return false
                Thread.sleep(HANDOVER_RETRY_MS)
            }
            return false
        }
        instanceLock = lock // the fd stays open: shared channel locks vanish with the channel
        // With the lock free, no other instance runs and there is nothing to forward --quit to, so
        // the caller just exits.
        if (QUIT_ARG in args) return false
        val server = runCatching {
            ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        }.getOrNull() ?: return true
        instanceServer = server
        // Later launches read this port in handOver. A port file left by a crashed instance makes
        // their connection fail, so they keep retrying.
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "speedfix-instance") {
            while (true) {
                // accept throws once releaseInstance closes the server, which ends this thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                val line = runCatching {
                    socket.getInputStream().bufferedReader().readLine()
                }.getOrNull().orEmpty()
                // Arguments arrive as one line joined by NUL, so an argument containing spaces
                // stays whole. Empty pieces are dropped, and a failed read yields an empty list
                // that still counts as a show request.
                val handedArgs = line.split(NUL).map { it.trim() }.filter { it.isNotEmpty() }
                runCatching { socket.close() }
                if (QUIT_ARG in handedArgs) {
                    onQuit()
                    continue
                }
                runCatching { openLinks(handedArgs) }
                // Bumped even when no link was handed over, so a plain second launch brings the
                // window forward.
                _showRequests.value += 1
            }
        }
        return true
    }

    /** When running as a filtered (UAC-limited) administrator, restarts itself
     *  with full rights via the runas verb, marked with --elevated. If that
     *  fails, the instance is claimed again. Returns true when the caller
     *  should exit. */
    fun relaunchElevated(args: Array<String>): Boolean {
        val exe = executable ?: return false // dev launches (java.exe) can't self-elevate
        // --elevated stops a relaunched process from trying again if its token still reads as
        // limited.
        if (isElevated || ELEVATED_ARG in args) return false
        if (!isFilteredAdmin()) return false
        // Free the lock and the port so the elevated process can claim them.
        releaseInstance()
        // The marker is removed and then appended, so it appears exactly once.
        val parameters = (args.filterNot { it == ELEVATED_ARG } + ELEVATED_ARG)
            .joinToString(" ") { quote(it) }
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            lpVerb = "runas"
            lpFile = exe
            lpParameters = parameters
            lpDirectory = File(exe).parent
            nShow = WinUser.SW_SHOWNORMAL
        }
        if (Shell32.INSTANCE.ShellExecuteEx(info)) return true
        logInfo("WindowsIntegration", "not restarted as administrator: ${Native.getLastError()}")
        // The lock was released above, so it is claimed again. If another launch took it in the
        // meantime, claimInstance returns false and the caller is told to exit.
        return !claimInstance(args)
    }

    /** 3 = limited split token of an elevated account, 2 = full, 1 = default. */
    private fun isFilteredAdmin(): Boolean = tokenInt(TokenElevationType) == 3

    /**
     * Returns null on any failure, so isElevated is then false.
     */
    private fun tokenInt(infoClass: Int): Int? = runCatching {
        val token = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token,
            )
        ) return null
        try {
            val buffer = TokenDword()
            val returned = IntByReference()
            // 4 bytes is the size of the DWORD in TokenDword.
            if (!Advapi32.INSTANCE.GetTokenInformation(
                    token.value, infoClass, buffer, 4, returned,
                )
            ) return null
            // read copies the native buffer into value.
            buffer.read()
            buffer.value
        } finally {
            // The token handle is closed even when the query fails.
            Kernel32.INSTANCE.CloseHandle(token.value)
        }
    }.getOrNull()

    private fun releaseInstance() {
        runCatching { instanceServer?.close() }
        instanceServer = null
        runCatching { portFile.delete() }
        // The lock is released before its channel is closed.
        runCatching { instanceLock?.release() }
        runCatching { instanceLock?.channel()?.close() }
        instanceLock = null
    }

    private fun quote(arg: String): String = "\"" + arg.replace("\"", "\\\"") + "\""

    private fun handOver(args: Array<String>): Boolean {
        val port = runCatching { portFile.readText().trim().toInt() }.getOrNull() ?: return false
        return runCatching {
            Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                socket.getOutputStream().write(
                    (args.joinToString(NUL) + "\n").toByteArray(),
                )
            }
        }.isSuccess
    }

    // ---- Deep links ---------------------------------------------------------------------

    /** Offers the first launch argument that parses as an [AuthDeepLink] to the
     *  shared pending-link slot; anything else is ignored. */
    fun openLinks(args: List<String>) {
        args.firstNotNullOfOrNull { AuthDeepLink.parse(it) }?.let(PendingAuthLink::offer)
    }

    /** Registers the speedfix:// scheme and the shared link opener (idempotent). */
    fun registerScheme() {
        // The opener is set even under java.exe, where the scheme cannot be registered.
        DesktopLinks.setOpen(::openLink)
        val exe = executable ?: return
        runCatching {
            val root = "Software\\Classes\\$SCHEME"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "$root\\shell\\open\\command")
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, root, "", "URL:SpeedFix")
            // An empty "URL Protocol" value marks the key as a URL scheme handler. Writing under
            // HKEY_CURRENT_USER needs no administrator rights.
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, root, "URL Protocol", "")
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER,
                "$root\\shell\\open\\command",
                "",
                "\"$exe\" \"%1\"",
            )
        }.onFailure { logInfo("WindowsIntegration", "could not register $SCHEME: ${it.message}") }
    }

    /** Opens a link with its registered handler. False when ShellExecute failed. */
    fun openLink(link: String): Boolean {
        val result = runCatching {
            Shell32.INSTANCE.ShellExecute(null, "open", link, null, null, WinUser.SW_SHOWNORMAL)
        }.getOrNull()
        val code = result?.toLong() ?: 0L
        // ShellExecute returns a value above 32 on success; 32 or less is an error code. 0 stands
        // for a call that threw.
        if (code > 32) return true
        logInfo("WindowsIntegration", "could not open $link: ShellExecute $code")
        return false
    }

    /** Adds the local SOCKS proxy to Telegram via a socks deep link. */
    fun openTelegramProxy() {
        val port = WindowsSettings.proxyPort.value
        // The tg scheme when Telegram Desktop registered it, the t.me web link otherwise.
        val hasTelegram = runCatching {
            Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "tg\\shell\\open\\command")
        }.getOrDefault(false)
        val link = if (hasTelegram) {
            "tg://socks?server=127.0.0.1&port=$port"
        } else {
            "https://t.me/socks?server=127.0.0.1&port=$port"
        }
        if (!openLink(link)) logInfo("WindowsIntegration", "could not open $link")
    }

    // ---- Launch at login ----------------------------------------------------------------

    private val _launchAtLogin = MutableStateFlow(false)
    val launchAtLogin = _launchAtLogin.asStateFlow()
    val canLaunchAtLogin get() = executable != null

    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val RUN_VALUE = "SpeedFix"
    internal const val SCHEME = "speedfix"

    /** "SpeedFix - <user>" — one task per user. */
    private val taskName: String get() = "SpeedFix - " + (System.getenv("USERNAME") ?: "user")

    fun initLaunchAtLogin() {
        // An elevated start rewrites an existing Run entry (preferably into a
        // scheduler task), then the current state is published.
        thread(isDaemon = true, name = "speedfix-login") {
            // Only an elevated start can create the task, so this is when an existing Run entry
            // gets moved into one.
            if (isElevated && executable != null && runValueExists()) setLaunchAtLogin(true)
            _launchAtLogin.value = runValueExists() || taskExists()
        }
    }

    /** Elevated processes register a scheduler task and drop the registry Run
     *  entry; otherwise, or when the task can't be created, the Run entry is
     *  written. Disabling removes both. */
    fun setLaunchAtLogin(enabled: Boolean) {
        val exe = executable ?: return
        runCatching {
            if (!enabled) {
                deleteRunValue()
                // Querying first avoids a failing /Delete when no task exists.
                if (taskExists()) schtasks("/Delete", "/TN", taskName, "/F")
            } else if (isElevated && createTask(exe)) {
                deleteRunValue()
            } else {
                Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE, "\"$exe\" $BACKGROUND_ARG",
                )
            }
        }
        // Re-read the actual state rather than trusting the request.
        _launchAtLogin.value = runValueExists() || taskExists()
    }

    private fun createTask(exe: String): Boolean {
        val user = listOfNotNull(System.getenv("USERDOMAIN"), System.getenv("USERNAME")).joinToString("\\")
        // HighestAvailable starts the app elevated at logon without a UAC prompt. IgnoreNew skips
        // a second start while one still runs, and PT0S removes the run time limit.
        val definition = """
            <?xml version="1.0" encoding="UTF-16"?>
            <Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
              <RegistrationInfo><Description>SpeedFix VPN при входе в Windows</Description></RegistrationInfo>
              <Triggers><LogonTrigger><Enabled>true</Enabled><UserId>${escapeXml(user)}</UserId></LogonTrigger></Triggers>
              <Principals><Principal id="Author"><UserId>${escapeXml(user)}</UserId><LogonType>InteractiveToken</LogonType><RunLevel>HighestAvailable</RunLevel></Principal></Principals>
              <Settings>
                <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
                <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
                <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
                <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
                <Priority>7</Priority>
              </Settings>
              <Actions Context="Author"><Exec><Command>${escapeXml(exe)}</Command><Arguments>$BACKGROUND_ARG</Arguments></Exec></Actions>
            </Task>
        """.trimIndent()
        // schtasks /XML reads the definition from a file; the finally block deletes the file
        // whether or not creation succeeds.
        val file = File.createTempFile("speedfix-task", ".xml")
        return try {
            // UTF-16LE with its byte order mark, as the XML declaration says.
            file.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + definition.toByteArray(Charsets.UTF_16LE))
            schtasks("/Create", "/TN", taskName, "/XML", file.absolutePath, "/F")
        } finally {
            file.delete()
        }
    }

    private fun taskExists(): Boolean = schtasks("/Query", "/TN", taskName)

    private fun schtasks(vararg args: String): Boolean = runCatching {
        val process = ProcessBuilder(listOf("schtasks") + args)
            .redirectErrorStream(true).start()
        process.outputStream.close() // stdin at EOF so schtasks never waits for input
        // Output is drained so a full pipe cannot block schtasks before it exits.
        process.inputStream.readAllBytes()
        process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0
    }.getOrDefault(false)

    private fun runValueExists(): Boolean = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
    }.getOrDefault(false)

    private fun deleteRunValue() {
        if (runValueExists()) Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
    }

    /**
     * Escaping &, < and > is enough for element text, which is the only place this is used.
     */
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Invoked when another launch hands over --quit. */
    var onQuit: () -> Unit = {}

    const val BACKGROUND_ARG = "--background"
    const val QUIT_ARG = "--quit"
    const val AFTER_INSTALL_ARG = "--after-install"
    private const val ELEVATED_ARG = "--elevated"
    private const val NUL = "\u0000"

    /**
     * These are TOKEN_INFORMATION_CLASS values passed to GetTokenInformation.
     */
    private const val TokenElevationType = 18
    private const val TokenElevation = 20
    private const val HANDOVER_ATTEMPTS = 20
    private const val HANDOVER_RETRY_MS = 250L

    /** DWORD-sized buffer for GetTokenInformation. */
    @Structure.FieldOrder("value")
    class TokenDword : Structure() {
        @JvmField var value: Int = 0
    }
}
