/*
 * A custom View that draws a mandala: each stroke is drawn through a list of rotated and mirrored
 * brushes around the view centre onto an off-screen bitmap, and the bitmap is then copied to the
 * screen. Touch points collect in currentLine, and on ACTION_UP the stroke is stamped onto the
 * bitmap and added to history with its colour and cell count. Undo and replay rebuild the bitmap
 * from history, switching brush list and colour for each entry and restoring them afterwards. A
 * background thread can animate the replay; while drawThread is set, touches are ignored, and the
 * canvas and currentLine are locked for access across threads.
 */
package com.dalrozo.mandala

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class MandalaView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Backs mBitmap and is created on the first draw; until then, saveLineHistory only records
     * strokes in history.
     */
    private var mCanvas: Canvas? = null
    var mBitmap: Bitmap? = null
        private set
    /**
     * Strokes in drawing order; each entry keeps its own colour and cell count so that undo and
     * replay reproduce it.
     */
    private var history: ArrayList<HistoryPath> = arrayListOf()
    var cellCount: Int = 0
    var brush: Brush = Brush()
    /**
     * Until changeBrushList runs, a stroke is drawn only as three copies turned 90, 180 and 270
     * degrees, because drawPointLines draws nothing but this list.
     */
    var brushShadowList: ArrayList<Brush> = arrayListOf(
        ShadowBrush(brush).apply { rotate = 90f },
        ShadowBrush(brush).apply { rotate = 180f },
        ShadowBrush(brush).apply { rotate = 270f },
    )
    var callbackChangeBrushList: (Int) -> Unit = { }
    private var currentLine: ArrayList<PointF> = arrayListOf()
    /**
     * Shared by reference as the pivot of every shadow brush, so updating its fields in draw moves
     * all brushes to the current centre.
     */
    private val centerPointF: PointF = PointF()
    /**
     * Non-null while a replay runs; the replay loop also reads it as its cancel flag.
     */
    var drawThread: Thread? = null
    var autoColor: Boolean = true
    var callbackChangeColor: (Int) -> Unit = { }

    private fun initCanvas(width: Int, height: Int): Canvas {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (mBitmap != null) {
            mBitmap!!.recycle() // release memory
        }
        mBitmap = bitmap
        mCanvas = Canvas(bitmap)
        return mCanvas!!
    }

    override fun draw(canvas: Canvas?) {
        // The bitmap takes the size of the first canvas it sees and is not rebuilt when later
        // canvases differ.
        if (mCanvas == null && canvas != null) {
            initCanvas(canvas.width, canvas.height)
        }
        canvas?.let {
            if (mBitmap != null) {
                it.drawBitmap(mBitmap!!, Matrix(), Paint())
            }
            centerPointF.x = it.width / 2f
            centerPointF.y = it.height / 2f
            // Reassigned on every frame because changeBrushList may have replaced the list since
            // the last draw.
            brushShadowList.forEach{ b -> b.pivot = centerPointF }
            // The replay thread adds to currentLine: draw a copy taken under its lock.
            drawPointLines(it, synchronized(currentLine) { ArrayList(currentLine) })
        }
        super.draw(canvas)
    }

    fun newPage() {
        clearCanvas()
        history.clear()
        invalidate()
    }

    private fun clearCanvas() {
        mCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    fun prevHistory() {
        clearCanvas()
        if (history.isNotEmpty()) {
            // Drops the newest stroke; the remaining ones are then stamped again onto the bitmap
            // that was just cleared.
            history.remove(history.last())
            drawHistory()
        }
        invalidate()
    }

    private fun drawHistory() {
        // changeBrushList and changeColor mutate shared state and fire callbacks for each entry,
        // so the live values are saved here and restored at the end.
        val currentCellCount = cellCount
        val currentColor = brush.color
        history.forEach {
            changeBrushList(it.brushCellCount)
            changeColor(it.color)
            drawPointLines(mCanvas, it.path)
        }
        changeBrushList(currentCellCount)
        changeColor(currentColor)
    }

    fun changeBrushList(cellCount: Int) {
        this.cellCount = cellCount
        // Example: a count of 6 gives 60 degrees per sector and 12 brushes, at -2, 2, 58, 62, and
        // so on. The count must be nonzero, because 360 / 0 throws.
        val plusRotate = 360 / cellCount
        val borderLength = 2
        val list: ArrayList<Brush> = arrayListOf()
        for (p in 0 until cellCount) {
            val rotate = (p * plusRotate).toFloat()
            list.add(
                ShadowBrush(brush).apply {
                    // Each sector gets a rotated copy 2 degrees before its angle and a mirrored
                    // copy 2 degrees after it.
                    this.rotate = rotate - borderLength
                    pivot = centerPointF
                }
            )
            list.add(
                ReversalBrush(brush).apply {
                    this.rotate = rotate + borderLength
                    pivot = centerPointF
                }
            )
        }
        brushShadowList = list
        callbackChangeBrushList.invoke(cellCount)
    }

    private fun drawPointLines(canvas: Canvas?, pointList: ArrayList<PointF>) {
        // Locks the target canvas, because the replay thread draws into mCanvas while the UI
        // thread may also draw into it. A null canvas returns without drawing.
        synchronized(canvas ?: return) {
            brushShadowList.forEach {
                it.draw(canvas, pointList)
            }
        }
    }

    private fun lineToPath(lineList: ArrayList<PointF>): Path {
        // Moves to the first point and then adds a line to every point, the first one included.
        val path = Path()
        if (lineList.isNotEmpty()) {
            val firstPointF = lineList.first()
            path.moveTo(firstPointF.x, firstPointF.y)
            lineList.forEach {
                path.lineTo(it.x, it.y)
            }
        }
        return path
    }

    private fun saveLineHistory(lines: ArrayList<PointF>) {
        // Copied because onTouchEvent clears currentLine right after this call.
        val drawList = ArrayList(lines)
        val currentColor = brush.color
        mCanvas?.let { canvas ->
            drawPointLines(canvas, drawList)
        }
        history.add(HistoryPath(currentColor, drawList, cellCount))
    }

    fun isPlayingAnimation(): Boolean {
        return drawThread != null
    }

    fun stopDrawAnimation() {
        // Clearing the field first makes the replay loop see that it is no longer the current
        // thread and take its early exit.
        val thread = drawThread
        drawThread = null
        // The replay thread restores the colour and cell count as it ends: wait for it before redrawing.
        thread?.join()
        currentLine.clear()
        clearCanvas()
        // The replay may have stamped only part of the history, so the whole history is redrawn.
        drawHistory()
        invalidate()
    }

    fun playDrawAnimation(callback: (() -> Unit)? = null) {
        // A call made while a replay is running is ignored.
        if (drawThread == null) {
            clearCanvas()
            drawThread = Thread {
                val currentColor = brush.color
                val currentCellCount = cellCount
                // Iterates over a snapshot, so undo on the UI thread during the replay does not
                // disturb this loop.
                ArrayList(history).forEach {
                    changeColor(it.color)
                    changeBrushList(it.brushCellCount)
                    it.path.forEach { po ->
                        synchronized(currentLine) { currentLine.add(po) }
                        mainThreadInvalidate()
                        if (drawThread != null && drawThread == Thread.currentThread()) {
                            Thread.sleep(30)
                        } else {
                            drawThread = null
                            changeBrushList(currentCellCount)
                            changeColor(currentColor)
                            synchronized(currentLine) { currentLine.clear() }
                            return@Thread
                        }
                    }
                    synchronized(currentLine) { currentLine.clear() }
                    // Once a stroke's points have been animated, the finished stroke is stamped
                    // onto the bitmap.
                    drawPointLines(mCanvas, it.path)
                    mainThreadInvalidate()
                    Thread.sleep(30)
                }
                drawThread = null
                changeBrushList(currentCellCount)
                changeColor(currentColor)
                // Runs on the replay thread, not on the main thread.
                callback?.invoke()
            }
            drawThread?.start()
        }
    }


    fun mainThreadInvalidate() {
        // invalidate must run on the UI thread, so the replay thread posts it through a Handler on
        // the main looper.
        Handler(context.mainLooper)
            .post { invalidate() }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touches are ignored during a replay. Returning true on every event keeps the gesture's
        // remaining events coming to this view.
        if (drawThread == null && event != null) {
            currentLine.add(PointF(event.x, event.y))
            if (event.action == MotionEvent.ACTION_UP) {
                saveLineHistory(currentLine)
                currentLine.clear()
                if (autoColor) {
                    randomColor()
                }
            }
            invalidate()
        }
        return true
    }

    fun randomColor() {
        // The floor of a number in [0,180) is 0..179, and doubling it gives an even hue from 0 to
        // 358.
        val h = Math.floor(Math.random() * 180f).toFloat() * 2f
        val newColor = brush.hToColor(h)
        changeColor(newColor)
    }

    /**
     * The callback fires on every change, including the per-entry changes made during undo and
     * replay.
     */
    fun changeColor(color: Int) {
        brush.color = color
        callbackChangeColor.invoke(color)
    }

}
