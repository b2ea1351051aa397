/*
 * A mirrored shadow brush: it first rotates the line as ShadowBrush does, then reflects every
 * point about the ray from the pivot through the first rotated point. Each point keeps its
 * distance from the pivot and changes only its angle, so the first point stays in place.
 */
package com.dalrozo.mandala

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ReversalBrush(parent: Brush) : ShadowBrush(parent) {

    // Mirrors the rotated line around the direction from the pivot to its first point
    override fun offset(line: ArrayList<PointF>): ArrayList<PointF> {
        val list = super.offset(line)
        if (list.isNotEmpty()) {
            val firstPoint = list.first()
            val p0RotateFromPivot = getPointRotateFromPivot(firstPoint)
            list.forEachIndexed { index, pointF ->
                val rotate = p0RotateFromPivot - getPointRotateFromPivot(pointF) + p0RotateFromPivot
                // The distance is truncated to whole pixels before the point is rebuilt.
                val dist = getPointDistanceFromPivot(pointF).toInt().toFloat()
                val offsetPoint = PointF(
                    dist * cos(rotate).toFloat(),
                    dist * sin(rotate).toFloat(),
                )
                list[index] = offsetPivot(offsetPoint)
            }
        }
        return list
    }

    /**
     * With scale 1 it adds the pivot, turning a pivot-relative point into view coordinates; with
     * -1 it subtracts the pivot.
     */
    private fun offsetPivot(pointF: PointF, scale: Float = 1F): PointF {
        return PointF(
            pointF.x + (pivot.x * scale),
            pointF.y + (pivot.y * scale),
        )
    }

    private fun getPointRotateFromPivot(pointF: PointF): Double {
        val fromPivot = offsetPivot(pointF, -1F)
        val x = fromPivot.x.toDouble()
        val y = fromPivot.y.toDouble()
        return atan2(y, x)
    }
    private fun getPointDistanceFromPivot(pointF: PointF): Double {
        val fromPivot = offsetPivot(pointF, -1F)
        val a = abs(fromPivot.x).toDouble()
        val b = abs(fromPivot.y).toDouble()
        return sqrt(a.pow(2) + b.pow(2))
    }

}
