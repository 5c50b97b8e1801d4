/*
 * Wraps the UI in a Material 3 theme that follows the system dark-mode setting, choosing between
 * one fixed light palette and one fixed dark palette.
 */
package com.example.vpnservice.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val Light = lightColorScheme(primary = Color(0xFF1E6FD9), secondary = Color(0xFF2E7D6B), tertiary = Color(0xFF8A5A00))
private val Dark = darkColorScheme(primary = Color(0xFF8AB8FF), secondary = Color(0xFF7FD1BC), tertiary = Color(0xFFF2C26B))

/** Тема приложения: светлая или тёмная по настройке системы, с фоном на всё окно. */
@Composable
fun VpnTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light) {
        // The full-size Surface paints the scheme's surface color behind the whole window and
        // gives the content inside a matching default text color.
        Surface(Modifier.fillMaxSize(), content = content)
    }
