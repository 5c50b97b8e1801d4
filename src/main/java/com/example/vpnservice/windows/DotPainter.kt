package com.example.vpnservice.windows

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Базовая иконка с необязательным цветным кружком-индикатором.
 */
class DotPainter(
    private val base: Painter,
    private val dot: Color?,
) : Painter() {
    override val intrinsicSize: Size get() = base.intrinsicSize

    override fun DrawScope.onDraw() {
        with(base) { draw(size) }
        // With a null dot, only the base icon is drawn.
        dot?.let {
            // Индикатор в правом нижнем углу, поверх иконки: белое кольцо и цветная точка.
            val r = size.minDimension * 0.22f
            // The centre sits r from the right and bottom edges, so the ring touches both. The
            // inner dot leaves a 28% white rim.
            val center = Offset(size.width - r, size.height - r)
            drawCircle(Color.White, radius = r, center = center)
            drawCircle(it, radius = r * 0.72f, center = center)
        }
    }

}
