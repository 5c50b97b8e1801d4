/*
 * Renders the desktop connection check screen. It reads the shared WindowsDiagnostics state as a
 * lifecycle-aware flow, starts a run once on entry, and redraws whenever that state changes.
 * DiagnosticsScreen lays out a start button, a card of per-step rows and, after a finished run, a
 * list of advice; StepRow draws one step and StatusIcon picks its status glyph. Every action
 * button calls straight into WindowsDiagnostics, and the running, fixing and stoppingDpi flags
 * from that state decide which buttons are enabled and what their labels say. The screen keeps no
 * state of its own, so what WindowsDiagnostics publishes is exactly what is shown.
 */
package com.example.vpnservice.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.vpnservice.ui.common.verticalScrollWithBar
import com.example.vpnservice.vpn.WindowsDiagnostics

/**
 * Десктоп-диагностика: пошагово проверяет сеть, интернет без VPN,
 * время, брандмауэр и антивирусы, порт прокси, системный прокси Windows, другие VPN,
 * zapret/GoodbyeDPI, подключение через сервер — и подсказывает, что исправить. Часть
 * несовместимостей чинится в один клик (см. [WindowsDiagnostics]).
 *
 * Состояние живёт в [WindowsDiagnostics].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so values
    // published in the background show up as the latest state once the screen is visible again.
    val state by WindowsDiagnostics.state.collectAsStateWithLifecycle()

    // Keyed on Unit, this effect runs once each time the screen enters composition and not on
    // recomposition; it passes true, whereas the main button below calls start with its default
    // argument.
    LaunchedEffect(Unit) { WindowsDiagnostics.start(true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Проверка подключения") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the column at 760 dp on wide windows and the outer Box centres it;
            // padding comes after the scroll modifier, so it sits inside the scrolled content and
            // scrolls with it.
            Column(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .verticalScrollWithBar()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Проверяем сеть, интернет без VPN, время, брандмауэр и антивирусы, " +
                        "порт прокси, системный прокси Windows, другие VPN, zapret и " +
                        "GoodbyeDPI, подключение через сервер — и подсказываем, что исправить.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Главное действие: запустить или перезапустить проверку. Во время проверки/фикса
                // — занято.
                val busy = state.running || state.fixing
                // Disabled whenever running or fixing is true, so a new run cannot be started on
                // top of a check or a fix in progress.
                Button(
                    onClick = { WindowsDiagnostics.start() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    // Three label states: while running, a spinner tinted onPrimary to match the
                    // button text plus a checking label; otherwise a check-again label once a run
                    // has finished, or a plain check label before the first run.
                    if (state.running) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Проверяем…")
                    } else {
                        Text(if (state.finished) "Проверить ещё раз" else "Проверить")
                    }
                }

                // Отчёт показываем, только когда в нём есть строки.
                if (state.items.isNotEmpty()) {
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column {
                            // A divider goes before every row except the first, so three items
                            // give two dividers and a single item gives none.
                            state.items.forEachIndexed { i, item ->
                                if (i > 0) HorizontalDivider()
                                // Each row gets the combined fixing flag and running as busy;
                                // StepRow disables its action button when either is true, so one
                                // fix or DPI stop in progress locks the buttons on every row.
                                StepRow(
                                    item = item,
                                    // Остановка zapret/GoodbyeDPI тоже занимает кнопки действий.
                                    fixing = state.fixing || state.stoppingDpi,
                                    busy = state.running,
                                )
                            }
                        }
                    }
                }

                // Советы — только после завершённой проверки.
                if (state.finished && state.advice.isNotEmpty()) {
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "Что сделать",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Each advice string becomes its own paragraph, prefixed here with a
                            // bullet and two spaces.
                            state.advice.forEach { line ->
                                Text("•  $line", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Строка шага: значок статуса, название и пояснение. Для шагов с действием
 * под пояснением кнопка этого действия.
 */
@Composable
private fun StepRow(
    item: WindowsDiagnostics.Item,
    fixing: Boolean,
    busy: Boolean,
) {
    // Top alignment keeps the status icon level with the title when the detail text and an action
    // button make the column taller.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            StatusIcon(item.status)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 24 dp icon box and the 12
        // dp gap, so long details wrap instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(item.step.title, style = MaterialTheme.typography.titleSmall)
            // A null detail skips the text entirely, so a step without an explanation shows only
            // its title.
            item.detail?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The four action checks are separate ifs over one action value, so at most one button
            // is drawn per row, and an item whose action matches none of them gets no button.
            if (item.action == WindowsDiagnostics.Action.FixFirewall) {
                FilledTonalButton(
                    onClick = WindowsDiagnostics::fixFirewall,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !fixing && !busy,
                ) {
                    Icon(
                        Icons.Outlined.Shield, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // This label ignores actionLabel and switches on fixing, which the caller also
                    // sets while stopping DPI, so it reads as in progress during either operation.
                    Text(if (fixing) "Исправляем…" else "Исправить")
                }
            }
            // «Сменить движок TUN».
            if (item.action == WindowsDiagnostics.Action.SwitchTunEngine) {
                FilledTonalButton(
                    onClick = WindowsDiagnostics::switchTunEngine,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !fixing && !busy,
                ) {
                    Icon(
                        Icons.Outlined.SwapHoriz, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // A label supplied by the item takes precedence; the fixed text is used only
                    // when actionLabel is null.
                    Text(item.actionLabel ?: "Сменить движок TUN")
                }
            }
            // «Сбросить прокси».
            if (item.action == WindowsDiagnostics.Action.ResetProxy) {
                FilledTonalButton(
                    onClick = WindowsDiagnostics::resetProxy,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !fixing && !busy,
                ) {
                    Icon(
                        Icons.Outlined.RestartAlt, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Like the engine switch, this button shows no progress text; it only becomes
                    // disabled while fixing or busy.
                    Text(item.actionLabel ?: "Сбросить прокси")
                }
            }
            // «Завершить» для zapret/GoodbyeDPI.
            if (item.action == WindowsDiagnostics.Action.StopDpi) {
                FilledTonalButton(
                    onClick = WindowsDiagnostics::stopDpi,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !fixing && !busy,
                ) {
                    Icon(
                        Icons.Outlined.StopCircle, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Progress text takes priority: while fixing is true the label reads as
                    // stopping regardless of actionLabel. Otherwise actionLabel is used, then the
                    // default. The elvis binds inside the else branch, so with fixing false and a
                    // null label the default text is shown.
                    Text(
                        if (fixing) "Завершаем…"
                        else item.actionLabel ?: "Завершить",
                    )
                }
            }
        }
    }
}

/** Значок статуса шага: спиннер во время проверки, иначе иконка с цветом по статусу. */
@Composable
private fun StatusIcon(status: WindowsDiagnostics.Status) {
    val scheme = MaterialTheme.colorScheme
    // The when is a statement with one branch per listed status. Running draws a 20 dp spinner
    // inside the caller's 24 dp box, while the icons take their default size. Colours run from
    // primary for Ok through tertiary and error down to the outline tones for Skipped and Pending.
    when (status) {
        WindowsDiagnostics.Status.Running -> CircularProgressIndicator(
            Modifier.size(20.dp), strokeWidth = 2.dp,
        )
        WindowsDiagnostics.Status.Ok -> Icon(
            Icons.Default.CheckCircle, contentDescription = null, tint = scheme.primary,
        )
        WindowsDiagnostics.Status.Warning -> Icon(
            Icons.Default.WarningAmber, contentDescription = null, tint = scheme.tertiary,
        )
        WindowsDiagnostics.Status.Failed -> Icon(
            Icons.Default.Error, contentDescription = null, tint = scheme.error,
        )
        WindowsDiagnostics.Status.Skipped -> Icon(
            Icons.Default.RemoveCircleOutline, contentDescription = null, tint = scheme.outline,
        )
        WindowsDiagnostics.Status.Pending -> Icon(
            Icons.Default.RadioButtonUnchecked, contentDescription = null,
            tint = scheme.outlineVariant,
        )
    }
}
