/*
 * Builds the desktop UI. DesktopShell places a fixed wide-layout column (mode switch, spacer, then
 * Main) into LocalWideLayout and renders Main inside that provider. ModeSwitch lets the user pick
 * a connection mode. It reads the mode and proxy port from WindowsSettings as Compose state, so
 * any change to either recomposes the segmented buttons, the hint and the copy target. Picking a
 * segment writes back through WindowsSettings.setMode, and the selection follows that state rather
 * than a local copy. The only local state is the flag that shows the ModesHelp dialog.
 */
package com.example.vpnservice.windows

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.vpnservice.ui.common.LocalWideLayout
import com.example.vpnservice.ui.common.WideLayout
import com.example.vpnservice.ui.platform.DesktopLinks
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsSettings

/**
 * Shared by the Telegram button's tooltip and its icon's contentDescription, so both always show
 * the same text.
 */
const val TELEGRAM_PROXY = "Подключить этот прокси в Telegram"

@Composable
fun DesktopShell() {
    // remember without keys builds the WideLayout once and keeps it for as long as DesktopShell
    // stays composed, so the same instance is provided on every recomposition.
    val layout = remember {
        WideLayout {
            Column {
                ModeSwitch()
                Spacer(Modifier.height(16.dp))
                Main(isTv = false)
            }
        }
    }
    // Main is composed inside the provider, so reads of LocalWideLayout beneath it resolve to the
    // layout above, which itself contains ModeSwitch.
    CompositionLocalProvider(
        LocalWideLayout provides layout,
    ) { Main(isTv = false, extras = {}) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ModeSwitch() {
    // collectAsState keeps this value current while ModeSwitch is composed; each new mode
    // recomposes the segment selection and the hint below.
    val mode by WindowsSettings.mode.collectAsState()
    val clipboard = LocalClipboardManager.current
    val proxyPort by WindowsSettings.proxyPort.collectAsState()
    val proxyAddress = "127.0.0.1:$proxyPort"
    // Survives recomposition but not leaving the composition; set to true by the help button and
    // reset to false by ModesHelp's onDismiss.
    var showModesHelp by remember { mutableStateOf(false) }
    if (showModesHelp) {
        ModesHelp(onDismiss = { showModesHelp = false })
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Режим работы",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text("Что это?") } },
                state = rememberTooltipState(),
            ) {
                // A 24 dp circular clickable Surface used as the help button; clicking it sets the
                // flag, and ModesHelp is composed on the next recomposition.
                Surface(
                    onClick = { showModesHelp = true },
                    modifier = Modifier.size(24.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("?")
                    }
                }
            }
        }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // List order matters: each pair's index feeds itemShape, so only the first and last
            // segments get the outer rounded corners of the 12 dp shape.
            val modes = listOf(
                WindowsConnectionMode.Proxy to "Прокси",
                WindowsConnectionMode.SystemProxy to "Система",
                WindowsConnectionMode.Tunnel to "TUN",
            )
            modes.forEachIndexed { index, (possible, label) ->
                val selected = mode == possible
                SegmentedButton(
                    selected = selected,
                    onClick = { WindowsSettings.setMode(possible) },
                    shape = SegmentedButtonDefaults.itemShape(index, modes.size, RoundedCornerShape(12.dp)),
                    icon = {},
                    label = {
                        Text(
                            label,
                            maxLines = 1,
                            softWrap = false,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                )
            }
        }
        // Hint for the selected mode, plus a button that copies the local proxy address.
        Row(
            Modifier.padding(start = 4.dp, top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The when has no else branch, so it compiles only while these three branches cover
            // every WindowsConnectionMode; only the Proxy hint includes the address.
            val hint = when (mode) {
                WindowsConnectionMode.Proxy -> "SOCKS5 $proxyAddress"
                WindowsConnectionMode.SystemProxy -> "Браузеры и большинство программ"
                WindowsConnectionMode.Tunnel -> "Весь трафик · нужны права админа"
            }
            Text(
                hint,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text("Скопировать адрес") } },
                state = rememberTooltipState(),
            ) {
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(proxyAddress))
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        Icons.Outlined.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // The Telegram button is shown only in Proxy mode, the mode whose hint advertises the
            // SOCKS5 address.
            if (mode == WindowsConnectionMode.Proxy) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text(TELEGRAM_PROXY) } },
                    state = rememberTooltipState(),
                ) {
                    IconButton(
                        onClick = {
                            telegramDeepLink(WindowsSettings.mode.value, WindowsSettings.proxyPort.value)
                                ?.let(DesktopLinks::open)
                        },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.Send,
                            contentDescription = TELEGRAM_PROXY,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}
