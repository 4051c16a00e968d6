/*
 * A custom view that paints a filled circle at the top with a centred icon inside it, a text label
 * below, and an optional lock icon in the top-right corner. All styling comes from XML attributes
 * read once in init, and onDraw derives every position from the view's current width and height.
 * When isDisabled is set, the disabled icon and disabled text replace the normal ones, but only
 * where those are present. The public fields are plain properties, so changing them needs a
 * separate invalidate() to repaint.
 */
package com.lanreno.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.lanreno.app.R
import com.lanreno.app.fitInPlace
import kotlin.math.min
import kotlin.math.roundToInt

class ButtonWithBottomLabel : View {
    /**
     * A negative value means the circle diameter is derived from the view size in onDraw.
     */
    var roundHeight : Float = -1f

    var text : String = ""
    var disabledText : String? = null

    var iconDrawable : BitmapDrawable? = null
    var disabledIconDrawable : BitmapDrawable? = null
    var lockIconDrawable : BitmapDrawable? = null

    var isDisabled = false
    var displayLockIcon = false

    private var iconScale : Float = 0.5f

    private var lockIconScale : Float = 0.3f

    var textFontFamily: String = ""
    var textSize: Int = 14
    var textMargin: Int = 5
    var textStyle: Int = Typeface.NORMAL
    var textColor: Int = Int.MIN_VALUE

    private var paint : Paint = Paint()
    private var textPaint : TextPaint = TextPaint()
    private var textRect: Rect = Rect()
    private var iconPaint : Paint = Paint()
    private var iconRect: Rect = Rect()
    private var lockIconRect: Rect = Rect()


    // For programmatically initializing buttonView
    constructor(context: Context) : super(context){ init(context, null) }
    // For inflating buttonView from xml
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){ init(context, attrs) }

    /**
     * The paints are set up before the null checks so a view built in code still draws, just with
     * default colours and no icons.
     */
    fun init(context: Context?, attrs: AttributeSet?) {
        Log.w("bwbl", "init() context: $context, attrs: $attrs, this: $this")
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        iconPaint.isAntiAlias = true
        iconPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        if(context == null) return
        if(attrs == null) return

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithBottomLabel)

        paint.color = attributes.getInteger(R.styleable.ButtonWithBottomLabel_blueColor, Int.MIN_VALUE)

        try{
            // A drawable that is not a BitmapDrawable becomes null here, so no icon is drawn for
            // it.
            iconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_icon) as? BitmapDrawable
        } catch (e: Exception){
            Log.e("APPTAG", "ButtonWithBottomLabel.init() iconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_icon) fail")
        }

        try{
            lockIconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_lockIcon) as? BitmapDrawable
        } catch (e: Exception){ }

        try{
            disabledIconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_disabledIcon) as? BitmapDrawable
        } catch (e: Exception){ }

        disabledText = attributes.getString(R.styleable.ButtonWithBottomLabel_disabledTitle)

        isDisabled = attributes.getBoolean(R.styleable.ButtonWithBottomLabel_disabled, false)

        displayLockIcon = attributes.getBoolean(R.styleable.ButtonWithBottomLabel_displayLockIcon, false)

        lockIconScale = attributes.getFloat(R.styleable.ButtonWithBottomLabel_lockIconScale, lockIconScale)

        iconScale = attributes.getFloat(R.styleable.ButtonWithBottomLabel_iconScale, 0.5f)

        roundHeight = attributes.getDimension (R.styleable.ButtonWithBottomLabel_roundButtonHeight, -1f)


        text = attributes.getString(R.styleable.ButtonWithBottomLabel_labelText) ?: text
        textFontFamily = attributes.getString(R.styleable.ButtonWithBottomLabel_labelFontFamily) ?: "Arial"
        // The default of 14 is already in pixels and is not scaled by density.
        textSize = attributes.getDimensionPixelSize(R.styleable.ButtonWithBottomLabel_labelTextSize, 14)
        textMargin = attributes.getDimensionPixelSize(R.styleable.ButtonWithBottomLabel_labelTextMargin, 5)
        textStyle = attributes.getInteger (R.styleable.ButtonWithBottomLabel_labelTextStyle, Typeface.NORMAL)
        textColor = attributes.getColor (R.styleable.ButtonWithBottomLabel_labelTextColor, Int.MIN_VALUE)

        textPaint.isAntiAlias = true
        textPaint.textSize = textSize.toFloat()
        textPaint.textAlign = Paint.Align.CENTER

        textPaint.typeface = Typeface.create(textFontFamily, textStyle)
        textPaint.color = textColor

        attributes.recycle()

        invalidate() //update drawn
    }

    public override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if(canvas == null) return

        textPaint.textSize = textSize.toFloat()
        textPaint.color = textColor

        val cx = width / 2f
        // Circle diameter: with no explicit height it is 75% of the view height capped at the
        // width, so 100 high and 60 wide gives 75, capped to 60. The circle touches the top edge.
        var cr = roundHeight.let{
            if(it < 0) (height * 0.75f).coerceAtMost(width.toFloat())
            else it
        }

        canvas.drawCircle(cx, cr / 2f, cr / 2f, paint)
        val dicon = disabledIconDrawable
        // Falls back to the normal icon when the view is disabled but no disabled icon was given.
        if(isDisabled && dicon != null){
            dicon?.let{

                // The icon box is a square whose side is iconScale times the diameter, centred in
                // the circle. A diameter of 60, scale 0.5 and cx of 30 give a box from (15,15) to
                // (45,45), which fitInPlace then adjusts using the bitmap's size.
                val iconRawRadius = cr / 2f * iconScale
                iconRect.left = (cx - iconRawRadius).toInt()
                iconRect.right = (cx + iconRawRadius).toInt()
                iconRect.top = (cr / 2f - iconRawRadius).toInt()
                iconRect.bottom = (cr / 2f + iconRawRadius).toInt()

                fitInPlace(iconRect, it.bitmap.width, it.bitmap.height)

                canvas.drawBitmap(it.bitmap, null, iconRect, iconPaint)
            }
        }else{
            iconDrawable?.let{

                val iconRawRadius = cr / 2f * iconScale
                iconRect.left = (cx - iconRawRadius).toInt()
                iconRect.right = (cx + iconRawRadius).toInt()
                iconRect.top = (cr / 2f - iconRawRadius).toInt()
                iconRect.bottom = (cr / 2f + iconRawRadius).toInt()

                fitInPlace(iconRect, it.bitmap.width, it.bitmap.height)

                canvas.drawBitmap(it.bitmap, null, iconRect, iconPaint)
            }
        }

        val dtext = disabledText
        if(isDisabled && dtext != null){
            textPaint.getTextBounds(dtext, 0, dtext.length, textRect)
            // Top is reset to 0 and bottom is set to the font line height, so height() measures
            // the full line rather than the glyphs. The baseline then sits at diameter plus line
            // height plus margin, for example 60 + 17 + 5 = 82.
            textRect.top = 0
            textRect.bottom = textPaint.fontMetrics.let {
                (it.descent - it.ascent).roundToInt()
            }

            canvas.drawText(dtext, cx, cr + textRect.height() + textMargin, textPaint)
        }else{
            textPaint.getTextBounds(text, 0, text.length, textRect)
            textRect.top = 0
            textRect.bottom = textPaint.fontMetrics.let {
                (it.descent - it.ascent).roundToInt()
            }

            canvas.drawText(text, cx, cr + textRect.height() + textMargin, textPaint)
        }

        // The lock icon is drawn last, so it sits on top of the circle where the corner overlaps
        // it.
        if(displayLockIcon){
            lockIconDrawable?.let{

                val ratio = lockIconScale
                // The lock icon box has a side of lockIconScale times the smaller view side and
                // hugs the top-right corner. Width 80, height 100 and scale 0.3 give radius 12 and
                // a box from (56,0) to (80,24).
                val radius = min(width, height).times(ratio).times(0.5f)
                val cX = width.toFloat() - radius
                val cY = radius
                lockIconRect.left = (cX - radius).toInt()
                lockIconRect.right = (cX + radius).toInt()
                lockIconRect.top = (cY - radius).toInt()
                lockIconRect.bottom = (cY + radius).toInt()
                fitInPlace(lockIconRect, it.bitmap.width, it.bitmap.height)

                canvas.drawBitmap(it.bitmap, null, lockIconRect, iconPaint)
            }
        }
    }
}
