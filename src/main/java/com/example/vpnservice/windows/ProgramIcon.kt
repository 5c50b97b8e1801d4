package com.example.vpnservice.windows

import androidx.compose.ui.graphics.ImageBitmap

/** Icon of the program's executable, loaded at twice the given size. */
internal fun programIcon(program: WindowsProgram, sizePx: Int): ImageBitmap? =
    WindowsPrograms.icon(program.path, sizePx * 2)
