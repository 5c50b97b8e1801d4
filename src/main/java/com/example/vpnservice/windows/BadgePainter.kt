/*
 * Draws the base painter at full size, then overlays a rounded badge on its lower 56%: a white
 * outer shape, an inner shape in the badge colour inset by 5% of the smaller side, and the badge
 * text centred on top. The text starts near the badge height and is re-measured through measure at
 * 10% smaller sizes until it fits. intrinsicSize is taken from the base painter, so layout sizes
 * this painter like the plain icon.
 */
package com.example.vpnservice.windows

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Пинг-плашка: белый кант и бейдж цвета [PingBadge.color] с текстом, в нижней части базовой иконки.
 */
class BadgePainter(
    private val base: Painter,
    private val badge: PingBadge,
    private val textMeasurer: TextMeasurer,
) : Painter() {
    override val intrinsicSize: Size get() = base.intrinsicSize

    override fun DrawScope.onDraw() {
        with(base) { draw(size) }

        // For a 32×32 icon, badgeHeight is 17.92, top is 14.08 and the corner radius is 5.376, so
        // the badge covers more than half the icon from the bottom edge.
        val badgeHeight = size.height * 0.56f
        val top = size.height - badgeHeight
        val cornerRadius = CornerRadius(badgeHeight * 0.3f)

        drawRoundRect(
            color = Color.White,
            topLeft = Offset(0f, top),
            size = Size(size.width, badgeHeight),
            cornerRadius = cornerRadius,
        )

        // On a 32×32 icon the inset is 1.6, so the coloured shape is 28.8 × 14.72, leaving a 1.6
        // white rim on every side.
        val inset = size.minDimension * 0.05f
        drawRoundRect(
            color = badge.color,
            topLeft = Offset(inset, top + inset),
            size = Size(size.width - inset * 2, badgeHeight - inset * 2),
            cornerRadius = CornerRadius((badgeHeight - inset * 2) * 0.3f),
        )

        // Уменьшаем шрифт до тех пор, пока текст не впишется в плашку по обеим осям.
        var fontPx = badgeHeight * 0.9f
        // Starting size is 0.9 × badgeHeight, 16.128 px on a 32 px icon; the fit test compares
        // width with the inner width but height with the full badgeHeight.
        var layout = measure(this, fontPx)
        // Each pass shrinks by 10% until both axes fit or fontPx drops to 4 or below; at that
        // floor the text is drawn as measured, even if it still exceeds the badge.
        while ((layout.size.width > size.width - inset * 2 || layout.size.height > badgeHeight) && fontPx > 4f) {
            fontPx *= 0.9f
            layout = measure(this, fontPx)
        }
        // Centred over the full width and within badgeHeight, so x goes negative if the final
        // layout is wider than the icon.
        val x = (size.width - layout.size.width) / 2f
        val y = top + (badgeHeight - layout.size.height) / 2f
        drawText(layout, topLeft = Offset(x, y))
    }

    /**
     * The pixel size divided by density is passed as sp; because the loop tests the measured
     * layout rather than fontPx, any font scaling is still caught. Equal lineHeight, no wrapping
     * and one line keep the layout a single row whose height follows the font size.
     */
    private fun measure(scope: DrawScope, fontPx: Float) =
        textMeasurer.measure(
            text = badge.text,
            style = TextStyle(
                color = Color.White,
                fontSize = (fontPx / scope.density).sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.03).em,
                lineHeight = (fontPx / scope.density).sp,
            ),
            softWrap = false,
            maxLines = 1,
        )
}
