package com.dalrozo.mandala

import android.graphics.Color
import android.graphics.Paint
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
        val paint = Paint()
        paint.color = Color.RED
        paint.strokeWidth = 3F
        if (list.isNotEmpty()) {
            val firstPoint = list.first()
            val p0RotateFromOrigin = getPointRotateFromPivot(firstPoint)
            val distance = 500F
            val np = PointF(
                distance * cos(p0RotateFromOrigin).toFloat(),
                distance * sin(p0RotateFromOrigin).toFloat()
            )
            offsetPivot(np)
            list.forEachIndexed { index, pointF ->
                val rotate = p0RotateFromOrigin - getPointRotateFromPivot(pointF) + p0RotateFromOrigin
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

    private fun offsetPivot(pointF: PointF, square: Float = 1F): PointF {
        return PointF(
            pointF.x + (pivot.x * square),
            pointF.y + (pivot.y * square),
        )
    }

    private fun getPointRotateFromPivot(pointF: PointF): Double {
        val i = offsetPivot(pointF, -1F)
        val x = i.x.toDouble()
        val y = i.y.toDouble()
        return atan2(y, x)
    }
    private fun getPointDistanceFromPivot(pointF: PointF): Double {
        val i = offsetPivot(pointF, -1F)
        val a = abs(i.x).toDouble()
        val b = abs(i.y).toDouble()
        return sqrt(a.pow(2) + b.pow(2))
    }

}
