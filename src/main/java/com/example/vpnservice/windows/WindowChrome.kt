package com.example.vpnservice.windows

import androidx.compose.ui.graphics.Color
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference

/** Цвета системной рамки окна через DWM; вне Windows ничего не делает. */
object WindowChrome {
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36

    private interface Dwm : Library {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    fun apply(hwnd: Long, dark: Boolean, background: Color, foreground: Color) {
        runCatching {
            val dwm = Native.load("dwmapi", Dwm::class.java)
            val window = WinDef.HWND(Pointer(hwnd))
            dwm.DwmSetWindowAttribute(window, DWMWA_USE_IMMERSIVE_DARK_MODE, IntByReference(if (dark) 1 else 0), 4)
            dwm.DwmSetWindowAttribute(window, DWMWA_CAPTION_COLOR, IntByReference(background.colorRef()), 4)
            dwm.DwmSetWindowAttribute(window, DWMWA_TEXT_COLOR, IntByReference(foreground.colorRef()), 4)
        }
    }

    /** COLORREF: 0x00BBGGRR. */
    private fun Color.colorRef() =
        (red * 255).toInt() or ((green * 255).toInt() shl 8) or ((blue * 255).toInt() shl 16)
}
