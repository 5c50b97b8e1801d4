package com.example.vpnservice.windows

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.sun.jna.Memory
import com.sun.jna.platform.win32.Version
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.filechooser.FileSystemView

/** Running Windows programs with their real names and icons. */
object WindowsPrograms {

    /** Исполняемый файл ядра рядом с лаунчером. */
    const val CORE_EXE = "speedfix-core.exe"

    private val labels = ConcurrentHashMap<String, String>()
    private val icons = ConcurrentHashMap<String, ImageBitmap>()

    /**
     * The trailing backslash keeps the prefix test to the Windows folder itself, so
     * "c:\windowsapps\" does not match.
     */
    private val systemRoot: String =
        (System.getenv("SystemRoot") ?: "C:\\Windows").lowercase().trimEnd('\\') + '\\'

    /** Executables currently running, minus Windows internals, this process and the core. */
    fun running(): List<WindowsProgram> {
        val own = ProcessHandle.current().info().command().orElse("").lowercase()
        return ProcessHandle.allProcesses()
            .map { it.info().command().orElse("") }
            .toList()
            .asSequence()
            .filter { it.endsWith(".exe", ignoreCase = true) }
            .filterNot { path ->
                val p = path.lowercase()
                p.startsWith(systemRoot) || p == own
            }
            .filterNot { File(it).name.equals(CORE_EXE, ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .map(::program)
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    /** A [WindowsProgram] whose label was read from the file, cached across calls. */
    fun program(path: String): WindowsProgram = WindowsProgram(path, label(path))

    /** Real name (FileDescription) of the executable, e.g. "Discord". Cached across calls. */
    fun label(path: String): String =
        labels.getOrPut(path.lowercase()) {
            fileDescription(path) ?: File(path).name.removeSuffix(".exe").removeSuffix(".EXE")
        }

    /** Shell icon of the executable. Cached across calls. */
    fun icon(path: String, size: Int): ImageBitmap? {
        // The size is part of the key, so each requested size is cached separately. Lowercasing
        // treats paths differing only in case as one.
        val key = path.lowercase() + "@" + size
        icons[key]?.let { return it }

        val file = File(path)
        if (!file.exists()) return null
        val swing = runCatching {
            FileSystemView.getFileSystemView().getSystemIcon(file, size, size)
        }.getOrNull() ?: return null

        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            // This centres a smaller icon; a larger one gets negative offsets and is cropped.
            swing.paintIcon(null, graphics, (size - swing.iconWidth) / 2, (size - swing.iconHeight) / 2)
        } finally {
            graphics.dispose()
        }
        return image.toComposeImageBitmap().also { icons[key] = it }
    }

    /** Opens the native file dialog for picking an executable. Blocks; returns its path. */
    fun pickExe(): String? {
        // FileDialog blocks until the user answers. Anchor it to a visible app window,
        // preferably the active one.
        val windows = Frame.getFrames().filter { it.isVisible }
        val owner = windows.firstOrNull { it.isActive } ?: windows.firstOrNull()
        val file = FileDialog(owner, "Выберите программу", FileDialog.LOAD).apply {
            this.file = "*.exe"
            directory = System.getenv("ProgramFiles")
        }
        file.isVisible = true
        val name = file.file ?: return null
        // A typed name without ".exe" yields null, like a cancel.
        return File(file.directory, name).absolutePath.takeIf { it.endsWith(".exe", ignoreCase = true) }
    }

    private fun fileDescription(path: String): String? = runCatching {
        val version = Version.INSTANCE
        val size = version.GetFileVersionInfoSize(path, IntByReference())
        // A size of zero means the file has no version resource, or the query failed.
        if (size <= 0) return@runCatching null
        val data = Memory(size.toLong())
        if (!version.GetFileVersionInfo(path, 0, size, data)) return@runCatching null

        val block = PointerByReference()
        val length = IntByReference()

        // Languages declared in the file first, then the common US English ones.
        val languages = buildList {
            if (version.VerQueryValue(data, "\\VarFileInfo\\Translation", block, length)) {
                val table = block.value
                // The translation table holds 4-byte entries, a 16-bit language followed by a
                // 16-bit code page. Masking with 0xFFFF undoes the sign of getShort. For example,
                // 0x0409 and 0x04B0 become "040904b0".
                for (i in 0 until length.value / 4) {
                    val language = table.getShort(i.toLong() * 4).toInt() and 0xFFFF
                    val codePage = table.getShort(i.toLong() * 4 + 2).toInt() and 0xFFFF
                    add("%04x%04x".format(language, codePage))
                }
            }
            // The fallbacks are appended after the declared languages, so a declared one wins; a
            // repeated code only costs a second lookup.
            addAll(listOf("040904b0", "040904e4", "04090000"))
        }

        for (language in languages) {
            val found = version.VerQueryValue(
                data, "\\StringFileInfo\\$language\\FileDescription", block, length,
            )
            // The length above 1 passes only strings with at least one character before the
            // terminator; empty descriptions fall through to the next language.
            if (found && length.value > 1) {
                block.value.getWideString(0).trim().takeIf { it.isNotEmpty() }?.let { return@runCatching it }
            }
        }
        null
    }.getOrNull()
}
