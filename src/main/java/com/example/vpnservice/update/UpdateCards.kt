/*
 * Composables for app updates, all driven by WindowsUpdater. UpdateChannelCard switches the
 * channel and runs a manual check, showing the result text. UpdateBanner checks once when it
 * appears; while an offer exists, it lets the user download and run the installer and shows any
 * error inline. WhatsNew is a flag-driven dialog that WindowsUpdater.installFinished opens after
 * an update.
 */
package com.example.vpnservice.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.vpnservice.ui.platform.AppInfo
import kotlinx.coroutines.launch

/** Карточка в настройках: канал обновлений и проверка сейчас. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateChannelCard() {
    val channel by WindowsUpdater.channel.collectAsState()
    // result and checking are local UI state, so they reset when the card leaves composition. The
    // channel itself lives in WindowsUpdater.
    var result by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Обновления · версия ${AppInfo.version}", style = MaterialTheme.typography.titleMedium)
            SingleChoiceSegmentedButtonRow {
                // Picking a segment calls setChannel, which also clears any pending offer. The
                // banner then hides until a check on the new channel finds a newer version.
                WindowsUpdater.CHANNELS.forEachIndexed { i, (id, label) ->
                    SegmentedButton(
                        selected = channel == id,
                        onClick = { WindowsUpdater.setChannel(id) },
                        shape = SegmentedButtonDefaults.itemShape(i, WindowsUpdater.CHANNELS.size),
                    ) { Text(label) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button is disabled while checking, so this card runs one check at a time.
                // check turns its failures into text, so checking is reset afterwards.
                Button(
                    onClick = {
                        checking = true
                        scope.launch {
                            // check switches to the IO dispatcher itself, so launching it from the
                            // UI scope does not block drawing.
                            result = WindowsUpdater.check()
                            checking = false
                        }
                    },
                    enabled = !checking,
                ) { Text(if (checking) "Проверяем…" else "Проверить сейчас") }
                result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/** Плашка на главной, пока предложена новая версия. */
@Composable
fun UpdateBanner() {
    // LaunchedEffect keyed on Unit runs the check once each time the banner enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { WindowsUpdater.check() }
    val offer by WindowsUpdater.offer.collectAsState()
    var installing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // With no offer the banner returns before drawing anything, but the effect and the remembered
    // state above are already set up.
    val current = offer ?: return
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, MaterialTheme.colorScheme.primaryContainer) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Доступна версия ${current.version}", style = MaterialTheme.typography.titleSmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            Button(
                onClick = {
                    installing = true
                    scope.launch {
                        // install returns null once the installer has started, which clears any
                        // earlier error. Otherwise its error text is shown under the version.
                        error = WindowsUpdater.install(current)
                        installing = false
                    }
                },
                enabled = !installing,
            ) { Text(if (installing) "Загрузка…" else "Установить") }
        }
    }
}

/** «Что нового» в этой версии; текст — ресурс whatsnew.txt. */
object WhatsNew {
    /**
     * Because shown is snapshot state, preview makes Dialog recompose and appear wherever Main
     * places it.
     */
    private var shown by mutableStateOf(false)

    fun preview() {
        shown = true
    }

    /** Показывает Main, пока открыт. */
    @Composable
    fun Dialog() {
        if (!shown) return
        // The text is read each time the dialog opens, since the remembered value leaves
        // composition when shown is false. A missing resource gives empty text instead of an
        // error.
        val text = remember { WhatsNew::class.java.getResource("/whatsnew.txt")?.readText().orEmpty() }
        AlertDialog(
            onDismissRequest = { shown = false },
            confirmButton = { TextButton(onClick = { shown = false }) { Text("Закрыть") } },
            title = { Text("Что нового в SpeedFix ${AppInfo.version}") },
            text = { Text(text) },
        )
    }
}
