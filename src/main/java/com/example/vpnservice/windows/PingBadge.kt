package com.example.vpnservice.windows

import androidx.compose.ui.graphics.Color

/** Текст и цвет пинг-плашки. */
data class PingBadge(val text: String, val color: Color)
