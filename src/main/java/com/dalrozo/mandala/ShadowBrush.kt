/*
 * A brush that draws a line turned by rotate degrees about pivot, taking its colour from the
 * target brush. offset builds the turned copy and leaves the caller's list unchanged, and draw
 * passes that copy to Brush.draw and returns the resulting Path.
 */
package com.dalrozo.mandala

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

open class ShadowBrush(parent: Brush) : Brush() {
    var target: Brush = parent
    var rotate: Float = 180F
    /**
     * Reads always return target.color, so every shadow brush follows the main brush's colour;
     * assigned values are kept in the field but are never read back.
     */
    override var color: Int = Color.TRANSPARENT
        get() { return target.color }
        set(value) { field = value }

    // Rotate Point from pivot
    override fun offset(line: ArrayList<PointF>): ArrayList<PointF> {
        val list = ArrayList(line)
        if (list.isNotEmpty()) {
            list.forEachIndexed { index, pointF ->
                val offsetX = pointF.x - pivot.x
                val offsetY = pointF.y - pivot.y

                val radians = Math.toRadians(rotate.toDouble())
                val cosa = cos(radians)
                val sina = sin(radians)
                // This is the standard 2D rotation. For example, with rotate 90, an offset of (10,
                // 0) becomes about (0, 10), which is a quarter turn clockwise on screen because y
                // points down.
                val nx = cosa * offsetX - sina * offsetY
                val ny = sina * offsetX + cosa * offsetY

                val npx = nx.toFloat() + pivot.x
                val npy = ny.toFloat() + pivot.y
                list[index] = PointF(npx, npy)
            }
        }
        return list
    }

    override fun draw(canvas: Canvas, line: ArrayList<PointF>): Path {
        return super.draw(canvas, offset(line))
    }
}
