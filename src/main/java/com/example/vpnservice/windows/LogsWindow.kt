/*
 * Shows the log viewer. LogsScreen collects WindowsLogs entries, narrows them by the chosen
 * LogFilter and a search string, and lists the result in a lazy list that jumps to the newest row
 * while follow is on. The toolbar copies or saves exactly the shown rows, both formatted by
 * lineText, and reports the outcome in the footer through saved. LogsCard embeds the screen in a
 * card, and LogsWindow.open is the state flag Main reads to open it as a separate window.
 */
package com.example.vpnservice.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VerticalAlignBottom
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.vpnservice.vpn.WindowsLogs
import com.example.vpnservice.vpn.WindowsLogs.Entry
import com.example.vpnservice.vpn.WindowsLogs.Kind
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * TIME formats row times, FULL_TIME the copied and saved lines, and FILE_TIME the saved file name,
 * which avoids colons; all use the default locale and time zone.
 */
private val TIME = SimpleDateFormat("HH:mm:ss.SSS")
private val FULL_TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
private val FILE_TIME = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")

@Composable
fun LogsScreen() {
    // Keyed on Unit, so watch() runs once each time the screen enters composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        WindowsLogs.watch()
        onDispose {}
    }
    val entries by WindowsLogs.entries.collectAsStateWithLifecycle()
    var filter by remember { mutableStateOf(LogFilter.All) }
    var query by remember { mutableStateOf("") }
    var follow by remember { mutableStateOf(true) }
    var saved by remember { mutableStateOf<String?>(null) }
    // Recomputed only when entries, filter or query change. The query is trimmed and matched
    // case-insensitively, so " dns " matches "DNS lookup"; a blank query keeps every entry of the
    // chosen kinds.
    val shown =
        remember(entries, filter, query) {
            entries.filter {
                it.kind in filter.kinds && (query.isBlank() || it.text.contains(query.trim(), true))
            }
        }
    val listState = rememberLazyListState()
    // Keyed on the shown count and follow: new matching rows, or turning follow back on, scroll to
    // the last row, while turning follow off leaves the list where it is.
    LaunchedEffect(shown.size, follow) {
        if (follow && shown.isNotEmpty()) listState.scrollToItem(shown.lastIndex)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip row takes the space left by the search field and buttons and scrolls
                // sideways when the chips do not fit.
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Counts are taken over all entries, ignoring the search query, so each chip
                    // shows what its filter alone would yield.
                    LogFilter.entries.forEach { item ->
                        val count =
                            if (item == LogFilter.All) entries.size
                            else entries.count { it.kind in item.kinds }
                        FilterChip(
                            selected = filter == item,
                            onClick = { filter = item },
                            label = { Text("${item.title} · $count") },
                        )
                    }
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.width(240.dp),
                    placeholder = { Text("Поиск по логу") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                )
                ToolButton(
                    icon = Icons.Outlined.VerticalAlignBottom,
                    hint = if (follow) "Не прокручивать к новым" else "Прокручивать к новым",
                    active = follow,
                ) { follow = !follow }
                // Copies only the rows currently shown, one lineText per line joined with "\n",
                // and reports the count in the footer.
                ToolButton(Icons.Outlined.ContentCopy, "Копировать показанное") {
                    Toolkit.getDefaultToolkit()
                        .systemClipboard
                        .setContents(StringSelection(shown.joinToString("\n") { it.lineText() }), null)
                    saved = "Скопировано строк: ${shown.size}"
                }
                // save returns either the saved path or the error text, which becomes the footer
                // message.
                ToolButton(Icons.Outlined.Download, "Сохранить в файл") { saved = save(shown) }
                // Clearing also resets the footer to its default note.
                ToolButton(Icons.Outlined.DeleteSweep, "Очистить") {
                    WindowsLogs.clear()
                    saved = null
                }
            }
            HorizontalDivider()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Separates an empty log from a filter or query that matches nothing.
                if (shown.isEmpty()) {
                    Text(
                        text =
                            if (entries.isEmpty())
                                "Пока пусто. Подключитесь — здесь появятся соединения, DNS-запросы и ошибки."
                            else "Ничего не найдено.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // SelectionContainer lets the user select and copy text across rows.
                    SelectionContainer {
                        LazyColumn(
                            Modifier.fillMaxSize().padding(horizontal = 12.dp),
                            state = listState,
                        ) {
                            // Keying rows by entry id keeps row identity stable when older entries
                            // are removed from the front of the list.
                            items(shown, key = { it.id }) { LogRow(it) }
                        }
                    }
                }
            }
            HorizontalDivider()
            // The footer shows the result of the last copy or save, or the default note when saved
            // is null.
            Text(
                text = saved ?: "Логи хранятся только в памяти, пока SpeedFix открыт, последние 5000 строк.",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ToolButton(
    icon: ImageVector,
    hint: String,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // The hint serves as both the tooltip and the icon's content description; active only changes
    // the tint to the primary colour.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(hint) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick) {
            Icon(
                imageVector = icon,
                contentDescription = hint,
                tint =
                    if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun LogRow(entry: Entry) {
    val scheme = MaterialTheme.colorScheme
    // Labels are padded to four characters so that, in the monospace font, the message column
    // lines up across kinds.
    val (label, color) =
        when (entry.kind) {
            Kind.Connection -> "CONN" to scheme.primary
            Kind.Dns -> "DNS " to Color(0xFF4FA3E0)
            Kind.Error -> "ERR " to scheme.error
            Kind.Warning -> "WARN" to Color(0xFFE0A030)
            Kind.Info -> "INFO" to scheme.onSurfaceVariant
            Kind.App -> "APP " to scheme.tertiary
        }
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(
            text = TIME.format(Date(entry.timeMs)),
            color = scheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.background(color.copy(alpha = 0.14f), MaterialTheme.shapes.extraSmall)
                .padding(horizontal = 4.dp)
        ) {
            Text(label, color = color, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.width(8.dp))
        // The message takes the remaining width and wraps beneath its own column; only Error rows
        // use the error colour for the text.
        Text(
            text = entry.text,
            modifier = Modifier.weight(1f),
            color = if (entry.kind == Kind.Error) scheme.error else scheme.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
fun LogsCard() {
    OutlinedCard(Modifier.fillMaxWidth()) {
        LogsScreen()
    }
}

/**
 * Gives one line per entry: full date and time, the kind's enum name in brackets, then the text.
 */
private fun Entry.lineText(): String = "${FULL_TIME.format(Date(timeMs))} [$kind] $text"

// Writes the entries to Downloads (or the home folder) and reveals the file in Explorer.
private fun save(entries: List<Entry>): String =
    runCatching {
            // USERPROFILE is tried first, and the JVM's user.home when that variable is absent.
            val home = System.getenv("USERPROFILE") ?: System.getProperty("user.home")
            // Falls back to the home folder itself when it has no Downloads directory.
            val downloads = File(home, "Downloads").let { if (it.isDirectory) it else File(home) }
            // The name has one-second resolution, so two saves within the same second write to the
            // same file and the second replaces the first.
            val file = File(downloads, "speedfix-log-${FILE_TIME.format(Date())}.txt")
            // Lines are joined with CRLF and written as UTF-8.
            file.writeText(entries.joinToString("\r\n") { it.lineText() }, Charsets.UTF_8)
            // Opening Explorer has its own runCatching, so failing to launch it still reports the
            // file as saved.
            runCatching { ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start() }
            "Сохранено: ${file.absolutePath}"
        }
        .getOrElse { "Не удалось сохранить: ${it.message}" }

/** Открыто ли окно логов. */
object LogsWindow {
    /**
     * Compose state, so flipping it recomposes the application block in Main that opens or closes
     * the log window.
     */
    var open by mutableStateOf(false)
}
