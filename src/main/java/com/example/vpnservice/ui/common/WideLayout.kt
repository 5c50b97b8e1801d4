/*
 * Layout helpers. One is a composition local through which a wide window layout can be supplied,
 * null by default. The other is a scroll modifier that draws its own scrollbar in the 12 dp it
 * reserves at the right edge.
 */
package com.example.vpnservice.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** Раскладка широкого окна: Main рисует её [content] вместо своих экранов. */
class WideLayout(val content: @Composable () -> Unit)

val LocalWideLayout = compositionLocalOf<WideLayout?> { null }

/** Вертикальная прокрутка с полосой прокрутки у правого края, с местом для неё. */
@Composable
fun Modifier.verticalScrollWithBar(): Modifier {
    val state = rememberScrollState()
    val color = MaterialTheme.colorScheme.outlineVariant
    return drawWithContent {
        drawContent()
        // The bar is drawn only when there is something to scroll. Int.MAX_VALUE is excluded
        // because ScrollState reports it before the content has been measured.
        if (state.maxValue in 1 until Int.MAX_VALUE) {
            // Thumb length is the visible share of the content. With height 400 and maxValue 400
            // the thumb is 200, and top moves from 0 to 200 as value goes from 0 to 400.
            val thumb = size.height * size.height / (size.height + state.maxValue)
            val top = (size.height - thumb) * state.value / state.maxValue
            drawRoundRect(color, Offset(size.width - 6.dp.toPx(), top), Size(4.dp.toPx(), thumb), CornerRadius(2.dp.toPx()))
        }
    }.verticalScroll(state).padding(end = 12.dp)
}
