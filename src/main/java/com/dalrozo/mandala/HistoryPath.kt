/*
 * Holds one stroke's points together with its colour and a brush cell count, all set through the
 * constructor.
 */
package com.dalrozo.mandala

import android.graphics.Color
import android.graphics.PointF

class HistoryPath {
    var color = Color.argb(235, 134, 255, 74)
    var path = ArrayList<PointF>()
    var brushCellCount = 0

    constructor(color: Int, path: ArrayList<PointF>, brushCellCount: Int) {
        this.color = color
        this.path = path
        this.brushCellCount = brushCellCount
    }
}
