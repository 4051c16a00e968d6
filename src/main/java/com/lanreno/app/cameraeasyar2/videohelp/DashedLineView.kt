/*
 * Draws one dashed S-shaped cubic curve across the view's measured bounds, from one corner to the
 * opposite corner picked by direction. Dash lengths, phase, colour and stroke width come from XML
 * attributes when inflated. They are copied once into a stroked Paint and DashPathEffect at
 * construction and stay fixed after that. Only direction can change later, and it is read on every
 * draw.
 */
package com.lanreno.app.cameraeasyar2.videohelp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.util.AttributeSet
import android.view.View

import com.lanreno.app.R

class DashedLineView : View {

    private var lineColor = Color.WHITE
    private var lineWidth = 2f
    private var dashFill: Float = 4f
    private var dashSpace: Float = 2f
    private var dashPhase: Float = 0f
    private var paint : Paint? = null
    private var effects: PathEffect? = null

    var direction = Direction.TR

    private var path: Path? = null

    /**
     * Each constant names the corner where the curve ends, and value is its integer form as read
     * from XML.
     */
    enum class Direction(val value:Int) {
        TR(0),
        BR(1),
        BL(2),
        TL(3);

        companion object {
            /**
             * Throws NoSuchElementException for any value outside 0 to 3, so an out-of-range XML
             * integer makes the constructor throw.
             */
            fun fromInt(value: Int) = values().first { it.value == value }
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Builds the paint and dash effect from the current field values, so it must run after
     * processAttributes or XML values are ignored; the effect alternates a dashFill-long dash with
     * a dashSpace-long gap, 4 and 2 by default.
     */
    private fun init(context: Context) {
        paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = lineWidth
            color = lineColor
        }
        effects = DashPathEffect(floatArrayOf(dashFill, dashSpace), dashPhase)
    }

    private fun processAttributes(context: Context, attributeSet: AttributeSet?) {
        if (attributeSet == null) return

        // Indices into R.styleable.DashedLineView
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.DashedLineView)
        dashFill = a.getDimension(0, dashFill)
        dashSpace = a.getDimension(2, dashSpace)
        dashPhase = a.getFloat(1, dashPhase)
        lineColor = a.getColor(4, lineColor)
        lineWidth = a.getDimension(5, lineWidth)
        // Keeps the current direction, TR, when the attribute is absent.
        val dir = a.getInteger(3, direction.value)
        direction = Direction.fromInt(dir)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val path = Path()
        val paint = this.paint ?: return

        paint.pathEffect = effects
        // Both control points sit on the vertical midline, so the curve leaves its start and
        // reaches its end vertically; with w=100 and h=40, TR runs from (0,40) through controls
        // (0,20) and (100,20) to (100,0).
        val h = this.measuredHeight
        val w = this.measuredWidth
        when (this.direction) {
            Direction.BL -> {
                path.moveTo(w.toFloat(), 0f)
                path.cubicTo(w.toFloat(), h.toFloat()/2f, 0f, h.toFloat()/2f, 0f, h.toFloat())
            }
            Direction.BR -> {
                path.moveTo(0f, 0f)
                path.cubicTo(0f, h.toFloat()/2f, w.toFloat(), h.toFloat()/2f, w.toFloat(), h.toFloat())
            }
            Direction.TL -> {
                path.moveTo(w.toFloat(), h.toFloat())
                path.cubicTo(w.toFloat(), h.toFloat()/2f, 0f, h.toFloat()/2f, 0f, 0f)
            }
            Direction.TR -> {
                path.moveTo(0f, h.toFloat())
                path.cubicTo(0f, h.toFloat()/2f, w.toFloat(), h.toFloat()/2f, w.toFloat(), 0f)
            }
        }

        canvas.drawPath(path, paint)

    }

    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet) {
        processAttributes(context, attributeSet)
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int): super(context, attributeSet, defStyle) {
        processAttributes(context, attributeSet)
        init(context)
    }
}
