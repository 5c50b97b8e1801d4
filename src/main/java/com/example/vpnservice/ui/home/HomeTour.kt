/*
 * Shows a getting-started card on the home screen until the user dismisses it. HomeTour keeps the
 * done flag in a flow and saves it under the tourDone setting. done stays false, so the card
 * shows, until init reads the saved flag. HomeTourCard observes the flag, draws nothing once it is
 * set, and its button calls finish.
 */
package com.example.vpnservice.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.vpnservice.vpn.WindowsSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Знакомство с главным экраном: показывается, пока не пройдено. */
object HomeTour {
    private val _done = MutableStateFlow(false)
    val done = _done.asStateFlow()

    fun init() {
        // Only the exact string "true" counts; a missing or different value leaves the tour
        // pending.
        _done.value = WindowsSettings.get(KEY) == "true"
    }

    fun finish() {
        WindowsSettings.put(KEY, "true")
        _done.value = true
    }

    private const val KEY = "tourDone"
}

@Composable
fun HomeTourCard() {
    val done by HomeTour.done.collectAsState()
    // Returning early removes the card completely, so no empty space is left on the home screen.
    if (done) return
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, MaterialTheme.colorScheme.tertiaryContainer) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Как начать", style = MaterialTheme.typography.titleSmall)
            Text(
                "1. Выберите режим работы вверху.\n2. Выберите сервер.\n3. Нажмите «Подключить». " +
                    "Статус и пинг видны и на значке в трее.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = HomeTour::finish) { Text("Понятно") }
        }
    }
}
