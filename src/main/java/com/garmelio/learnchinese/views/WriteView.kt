package com.garmelio.learnchinese.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.ArrayList

/**
 * 书写板: the child writes on it with a finger; each stroke is one Path from touch down to up.
 */
class WriteView : View {

    /**
     * Strokes in drawing order. onDraw redraws all of them every time, and the list only shrinks
     * on reset.
     */
    private val strokes: MutableList<Path> = ArrayList()

    private val strokePaint = Paint().also {
        it.isAntiAlias = true
        it.isDither = true
        it.color = Color.BLACK
        it.style = Paint.Style.STROKE
        it.strokeJoin = Paint.Join.ROUND
        it.strokeCap = Paint.Cap.ROUND
        // 8 dp in pixels, e.g. 16 px at density 2.0.
        it.strokeWidth = 8 * resources.displayMetrics.density
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * 清空所有笔画，重写
     */
    fun reset() {
        strokes.clear()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            // A null event is passed on unhandled.
            return super.onTouchEvent(event)
        }
        when (event.actionMasked) {
            // Returning true on DOWN is what makes the view receive the MOVE and UP that follow.
            MotionEvent.ACTION_DOWN -> {
                // A new stroke starts where the finger goes down
                strokes.add(Path().also { it.moveTo(event.x, event.y) })
            }
            // A MOVE or UP with no stroke yet is ignored. The UP point ends the stroke.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Points batched since the last move are joined too, so fast strokes stay smooth.
                strokes.lastOrNull()?.also { path ->
                    for (i in 0 until event.historySize) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                    }
                    path.lineTo(event.x, event.y)
                }
            }
            else -> return super.onTouchEvent(event)
        }
        // Other actions return earlier without a redraw.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokes.forEach { canvas.drawPath(it, strokePaint) }
    }
}
