/*
 * A ProgressBar that replaces the platform drawable with its own painting: a stroked arc that
 * sweeps clockwise from the top in proportion to progress, with the value as a percentage label
 * centred inside. onMeasure fits a centred square into the measured size and derives the stroke
 * width and arc bounds from it. onDraw only reads those values.
 */
package com.lanreno.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.lanreno.app.R

class RadialProgressBar : ProgressBar {
    private var minSize: Int = 0

    constructor(context: Context) : super(context){ init(context, null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){ init(context, attrs) }

    /**
     * In Android canvas angles, 270 degrees points straight up from the centre.
     */
    private val startAngle = 270f
    private var thickness = 28f
    private var thicknessRatio = 6f
    private var halfThickness = thickness / 2
    private var boundsF: RectF = RectF(0f, 0f, 0f, 0f)
    private var paint: Paint = Paint()
    private var textPaint: TextPaint = TextPaint()
    private var textSize: Int = 14
    private var textFontFamily: String = ""
    private var textStyle: Int = Typeface.NORMAL
    private var textColor: Int = Int.MIN_VALUE
    private var textRect: Rect = Rect()
    private fun init(context: Context?, attrs: AttributeSet?) {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness
        paint.strokeCap = Paint.Cap.ROUND
        // Clearing the progress drawable keeps the superclass from drawing its own bar under the
        // arc.
        progressDrawable = null

        if(context == null) return

        paint.color = ContextCompat.getColor(context, R.color.fwhite_100)

        textPaint.isAntiAlias = true
        textPaint.textSize = textSize.toFloat()
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(textFontFamily, textStyle)

        if(attrs == null) return

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.RadialProgressBar)

        // The integer attribute is taken as a Paint.Cap ordinal, and an out-of-range value falls
        // back to ROUND.
        paint.strokeCap = attributes.getInteger(R.styleable.RadialProgressBar_capType, Paint.Cap.ROUND.ordinal).let{
            Paint.Cap.values().getOrNull(it)
        } ?: Paint.Cap.ROUND

        textSize = attributes.getDimensionPixelSize(R.styleable.RadialProgressBar_labelTextSize, 14)
        textFontFamily = attributes.getString(R.styleable.RadialProgressBar_labelFontFamily) ?: "Arial"
        textStyle = attributes.getInteger (R.styleable.RadialProgressBar_labelTextStyle, Typeface.NORMAL)
        textColor = attributes.getInteger (R.styleable.RadialProgressBar_labelTextColor, Int.MIN_VALUE)
        thicknessRatio  = attributes.getFloat(R.styleable.RadialProgressBar_thickness, 6f)

        textPaint.isAntiAlias = true
        textPaint.textSize = textSize.toFloat()
        textPaint.textAlign = Paint.Align.CENTER

        textPaint.typeface = Typeface.create(textFontFamily, textStyle)
        textPaint.color = textColor

        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The sweep is 3.6 degrees per progress unit, so progress 25 gives a 90-degree quarter arc
        // and 100 gives a full circle.
        canvas?.drawArc(boundsF, startAngle, 3.6f * progress, false, paint)

        val str = "$progress%"
        textPaint.getTextBounds(str, 0, str.length, textRect)

        canvas?.drawText(
            str
            , boundsF.centerX()
            , boundsF.centerY() + textRect.height() / 2
            , textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val min = measuredWidth.coerceAtMost(measuredHeight)
        if (minSize == min) {
            return
        }

        // For example, 300 by 200 with ratio 6 gives side 200, a stroke of about 33.3, x padding
        // 50, and bounds from (66.7, 16.7) to (233.3, 183.3). Insetting by half the stroke keeps
        // the whole stroke inside the square.
        val xPadding = (measuredWidth - min) / 2
        val yPadding = (measuredHeight - min) / 2
        thickness = min / thicknessRatio
        paint.strokeWidth = thickness
        halfThickness = thickness / 2

        boundsF.left = xPadding + halfThickness
        boundsF.top = yPadding + halfThickness
        boundsF.right = xPadding + min - halfThickness
        boundsF.bottom = yPadding + min - halfThickness
    }
}
