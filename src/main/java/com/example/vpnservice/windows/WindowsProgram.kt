package com.example.vpnservice.windows

import java.io.File

/** A Windows program given by its executable path, with a display label. */
data class WindowsProgram(val path: String, val label: String) {
    /**
     * For "C:\Tools\app.exe" this gives "app.exe" on Windows, where File splits on backslashes.
     */
    val fileName: String get() = File(path).name
}
