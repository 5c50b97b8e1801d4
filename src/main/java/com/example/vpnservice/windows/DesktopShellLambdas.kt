/*
 * Holds pieces of the desktop window's UI as shared composable lambda values, each created once
 * with the object instead of on every call. Text lambdas feed tooltip lambdas through
 * PlainTooltip, and icon lambdas feed buttons, so changing one text or icon value also changes
 * what is built from it. Each tooltip text matches its icon's contentDescription, for both the
 * copy and the Telegram pair. proxyButtonLambda joins the send icon to the Telegram proxy action
 * of WindowsIntegration.
 */
package com.example.vpnservice.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.vpnservice.ui.App

@OptIn(ExperimentalMaterial3Api::class)
internal object DesktopShellLambdas {

    @JvmField
    val modeSwitchLambda: @Composable (() -> Unit) = {
        ModeSwitch()
    }

    @JvmField
    val appLambda: @Composable (() -> Unit) = {
        App()
    }

    @JvmField
    val modeQuestionLambda: @Composable (() -> Unit) = {
        Text("Какой режим выбрать?")
    }

    /**
     * modeQuestionLambda is read when the tooltip is drawn, not when this object is initialised.
     */
    @JvmField
    val modeQuestionTooltipLambda: @Composable (TooltipScope.() -> Unit) = {
        PlainTooltip(content = modeQuestionLambda)
    }

    @JvmField
    val questionIconLambda: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Text(
                "?",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }

    /**
     * A composable that draws nothing, for slots that need content but should show none.
     */
    @JvmField
    val emptyLambda: @Composable (() -> Unit) = { }

    @JvmField
    val copyTextLambda: @Composable (() -> Unit) = {
        Text("Скопировать адрес прокси")
    }

    @JvmField
    val copyTooltipLambda: @Composable (TooltipScope.() -> Unit) = {
        PlainTooltip(content = copyTextLambda)
    }

    @JvmField
    val copyIconLambda: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = "Скопировать адрес прокси",
            modifier = Modifier.size(16.dp)
        )
    }

    @JvmField
    val telegramTextLambda: @Composable (() -> Unit) = {
        Text("Подключить этот прокси в Telegram")
    }

    @JvmField
    val telegramTooltipLambda: @Composable (TooltipScope.() -> Unit) = {
        PlainTooltip(content = telegramTextLambda)
    }

    @JvmField
    val sendIconLambda: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Send,
            contentDescription = "Подключить этот прокси в Telegram",
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * remember, keyed on WindowsIntegration, keeps one function reference across recompositions,
     * so IconButton gets the same onClick each time.
     */
    @JvmField
    val proxyButtonLambda: @Composable (() -> Unit) = {
        val openProxy = remember(WindowsIntegration) { WindowsIntegration::openTelegramProxy }
        IconButton(
            onClick = openProxy,
            modifier = Modifier.size(32.dp),
            content = sendIconLambda
        )
    }
}
