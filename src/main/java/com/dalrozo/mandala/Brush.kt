/*
 * Converts a point list into a straight-segment path and paints it as a glow: a wide blurred
 * stroke in the brush colour under a thin near-white one.
 */
package com.dalrozo.mandala

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

open class Brush {
    var pivot = PointF()

    /**
     * Builds a colour from a hue in degrees, with fixed saturation 1, brightness 0.55 and alpha
     * 150.
     */
    fun hToColor(h :Float): Int {
        val s = 1f
        val b = 0.55f
        val alpha = 150
        return Color.HSVToColor(alpha, floatArrayOf(h, s, b))
    }

    open var color = hToColor(20f)
    fun drawGlowLine(canvas: Canvas, path: Path) {
        val p = Paint()
        p.apply {
            isAntiAlias = true
            isDither = true
            color = Color.argb(238, 255, 255, 255)
            strokeWidth = 5f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        val blurP = Paint().apply {
            set(p)
            color = this@Brush.color
            strokeWidth = 40f
            maskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)
        }

        // The blurred halo is drawn first, so the thin white line is painted over it.
        canvas.drawPath(path, blurP)
        canvas.drawPath(path, p)
    }


    private fun lineToPath(lineList: ArrayList<PointF>): Path {
        return Path().also {
            // An empty list gives an empty path; otherwise the loop starts again at the first
            // point, adding a zero-length segment.
            if (lineList.isNotEmpty()) {
                val pF = lineList.first()
                it.moveTo(pF.x, pF.y)
                lineList.forEach { p ->
                    it.lineTo(p.x, p.y)
                }
            }
        }
    }

    /**
     * Draws the line with a glow and returns the path that was drawn.
     */
    open fun draw(canvas: Canvas, line: ArrayList<PointF>): Path {
        val path = lineToPath(line)
        drawGlowLine(canvas, path)
        return path
    }

    /**
     * Returns the list unchanged here; subclasses can override it to transform the points.
     */
    open fun offset(line: ArrayList<PointF>): ArrayList<PointF> {
        return line
    }
}
