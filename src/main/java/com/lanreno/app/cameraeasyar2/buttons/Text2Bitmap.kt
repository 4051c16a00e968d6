package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import com.lanreno.app.nextPowerOf2
import kotlin.math.max
import kotlin.math.min

//Renders text to a bitmap with StaticLayout
class Text2Bitmap(
    val text: String
) {
    var outputSize = Point(0, 0)//Buffer to receive output text size (in pixels)
    var inputBitmapSize: Point? = null//If set, force output bitmap size to this value

    //outputBitmapSize is the same as inputBitmap.size or inputBitmapSize
    var outputBitmapSize: Point = Point(0,0)//Buffer to receive real bitmap size (in pixels)

    var inputBitmap: Bitmap? = null//If set, draw text to this preallocated bitmap
    //Values passed throw builder functions
    var fontSize = 14F//Font size in SP

    var toGEPowerOf2 = false//If set would produce square bitmap containing text, upsacled to next power of 2

    /**
     * When set, text is not fitted to the bitmap, and scaling follows this rect instead.
     */
    var inputUVRect: RectF? = null//[0..1]x[0..1], if set text2bitmap won't generate UVRect by itself, but use this one
    var outputUVRect: RectF = RectF(0f,0f,1f,1f) //[0..1]x[0..1] in the image, after layout execution compute uv rect of the place where text rendered.
    var alignTextInBitmap: PointF = PointF(0f,0f)//Use when inputBitmapSize is set
    var maxTextWidthPx = 1000//Every text wider then this value would be distributed into multiple lines
    var maxBitmapSize: Point? = null

    var antiAliasing = true//In most cases keep it on
    var color: Int = 0xFF000000.toInt()// 0xff000000 is black
    var fontFamily: String = "Arial"
    var fontStyle = 0//Font Style Constants from Typeface.class. Keep in mind that only default fonts support bold-italic. If request style is not available, the system will fake it.
    var rowInterval = 1f
    //0 Typeface.NORMAL
    //1 Typeface.BOLD
    //2 Typeface.ITALIC
    //3 Typeface.BOLD_ITALIC
    var typeFace: Typeface? = null
    /**
     * The results go into element 0 of the array the caller passed in, so the caller reads them
     * back through its own reference. The array needs at least one element.
     */
    var outputFontHieghtPx: FloatArray = floatArrayOf(1.0f)//Output font height in pixels, computed value
    var outputLinesCount = IntArray(1){_->1}
    //How text lines are aligned horizontally
    var textAlignment = Layout.Alignment.ALIGN_NORMAL


    /**
     * Index into Layout.Alignment.values(): 0 is ALIGN_NORMAL, 1 ALIGN_OPPOSITE, 2 ALIGN_CENTER.
     * Any other index throws.
     */
    fun TextAlign(value: Int): Text2Bitmap { textAlignment = Layout.Alignment.values()[value]; return this }
    fun AlignTextInBitmap(value: PointF): Text2Bitmap { alignTextInBitmap = value; return this }
    fun ToGEPowerOf2(value: Boolean): Text2Bitmap { toGEPowerOf2 = value; return this }
    /**
     * draw and precompute write into this Point in place, so the caller's object receives the
     * size.
     */
    fun OutputTextSize(value: Point): Text2Bitmap { outputSize = value; return this }
    fun InputBitmapSize(value: Point?): Text2Bitmap { inputBitmapSize = value; return this }
    fun FontSize(value: Float): Text2Bitmap { fontSize = value; return this }
    fun MaxTextWidthPx(value: Int): Text2Bitmap { maxTextWidthPx = value; return this }
    fun MaxBitmapSize(value: Point): Text2Bitmap { maxBitmapSize = value; return this }
    fun RowInterval(value: Float): Text2Bitmap { rowInterval = value; return this }
    fun Antialiasing(value: Boolean): Text2Bitmap { antiAliasing = value; return this }
    fun OutputBitmapSize(value: Point): Text2Bitmap { outputBitmapSize = value; return this }
    fun InputBitmap(value: Bitmap?): Text2Bitmap { inputBitmap = value; return this }

    fun Color(value: Int): Text2Bitmap { color = value; return this }

    fun InputUVRect(value: RectF?): Text2Bitmap {
        inputUVRect = value
        return this
    }

    fun OutputFontHeight(value: FloatArray): Text2Bitmap {
        outputFontHieghtPx = value
        return this
    }

    fun OutputLinesCount(value: IntArray): Text2Bitmap {
        outputLinesCount = value
        return this
    }

    fun OutputUVRect(value: RectF): Text2Bitmap {
        outputUVRect = value
        return this
    }

    fun TypeFace(value: Typeface?): Text2Bitmap { typeFace = value; return this }//Use this or FontFamily and FontStyle
    fun Typeface(value: Typeface): Text2Bitmap { typeFace = value; return this }//Use this or FontFamily and FontStyle
    fun FontFamily(value: String): Text2Bitmap { fontFamily = value; return this }//"Arial" For example. Use this or sett Typeface and FontStyle

    //Fornt styles from Typeface.class
    //NORMAL   = 0
    //BOLD     = 1
    //ITALIC   = 2
    //BOLD_ITALIC = 3
    fun FontStyle(value: Int): Text2Bitmap {//Use this or setttypeFace
        // Values outside 0..3 are ignored and the previous style is kept.
        when(value) {
            0,1,2,3 -> fontStyle = value
        }
        return this
    }
    fun FontStyleRegular(): Text2Bitmap   { fontStyle = 0;  return this }
    fun FontStyleBold(): Text2Bitmap      { fontStyle = 1;  return this }
    fun FontStyleItalic(): Text2Bitmap    { fontStyle = 2;  return this }
    fun FontStyleBoldItalic(): Text2Bitmap{ fontStyle = 3;  return this }


    //Draw text to bitmap using parameters specified by Text2Bitmap and DisplayMetrics.
    fun draw(displayMetrics: DisplayMetrics):Bitmap {
        val textPaint: TextPaint = TextPaint()
        // An explicit typeFace takes precedence, and fontFamily and fontStyle are then unused.
        if(typeFace!=null)
            textPaint.typeface = typeFace
        else
            textPaint.typeface = Typeface.create(fontFamily, fontStyle)
        textPaint.color = color
        textPaint.isAntiAlias = antiAliasing
        textPaint.textSize = fontSize

        var leftInsetPx =Float.MAX_VALUE
        var rightInsetPx = 0f
        var strSuggestBound = Rect(0,0,0,0)

        // Layout runs in unscaled units, because textSize is set straight from fontSize and the
        // canvas is scaled by scaledDensity later. The wrap width is therefore divided by density.
        // For example, 1000 px at scaledDensity 2.5 wraps at 400 layout units.
        val maxTextWidthPxNoDensity = (maxTextWidthPx / displayMetrics.scaledDensity).toInt()
        textPaint.getTextBounds(text, 0, text.length, strSuggestBound)

        val staticLayout:StaticLayout = if (Build.VERSION.SDK_INT >= 23) {
            val builder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxTextWidthPxNoDensity)
            builder.setAlignment(textAlignment)
            builder.setLineSpacing(0f, rowInterval)
            builder.build()
        }else{
            @Suppress("DEPRECATION")
            StaticLayout(text, textPaint, maxTextWidthPxNoDensity, textAlignment, rowInterval, 0f, false)
        }

        val textHeightPx: Float = staticLayout.getHeight().toFloat()
        var textMaxLineWidthPx: Int = staticLayout.width

        outputLinesCount[0] = staticLayout.lineCount//Lines count

        //For multiline text find leftmost and rightmost points of lines and the first line height

        val lineTxtCnt = staticLayout.lineCount
        var minHeightMultiline = 0f
        for(i in 0 until lineTxtCnt)
        {
            val l_ph = staticLayout.getLineLeft(i)
            val r_ph = staticLayout.getLineRight(i)
            if(leftInsetPx>l_ph) leftInsetPx = l_ph
            if(rightInsetPx<r_ph) rightInsetPx = r_ph
            // Takes the first line with a nonzero height, not the smallest line height.
            if(minHeightMultiline == 0f) minHeightMultiline = staticLayout.getLineBottom(i).toFloat() - staticLayout.getLineTop(i).toFloat()    //Find first line height
        }

        // Width spans the extreme ends of the real lines, not the layout width. Short text is
        // therefore not padded out to the wrap width.
        textMaxLineWidthPx = (rightInsetPx-leftInsetPx).toInt()
        //Output bounding rect, before any post processing

        val outputTextWidth = (textMaxLineWidthPx * displayMetrics.scaledDensity).toInt()
        val outputTextHeight = (textHeightPx * displayMetrics.scaledDensity).toInt()
        outputSize.x = outputTextWidth
        outputSize.y = outputTextHeight

        val bmpSize = Point(max(1, outputTextWidth),outputTextHeight)//Final bitmap size

        // The size rules apply in order, each after the last: power of 2, then inputBitmapSize
        // replaces it, then maxBitmapSize clamps it, then inputBitmap's own size wins over all of
        // them. maxBitmapSize never shrinks an inputBitmap.
        if(toGEPowerOf2)
        {
            // Square bitmap whose side comes from the larger of the two dimensions.
            bmpSize.x = nextPowerOf2(max(bmpSize.x, bmpSize.y));
            bmpSize.y = bmpSize.x;
        }
        if(inputBitmapSize !=null)
        {
            bmpSize.x = inputBitmapSize!!.x
            bmpSize.y = inputBitmapSize!!.y
        }
        if(maxBitmapSize !=null)
        {
            bmpSize.x = min(maxBitmapSize!!.x, bmpSize.x)
            bmpSize.y = min(maxBitmapSize!!.y, bmpSize.y)
        }
        if(inputBitmap != null) {
            bmpSize.x = inputBitmap!!.width
            bmpSize.y = inputBitmap!!.height
        }

        outputBitmapSize.x = bmpSize.x
        outputBitmapSize.y = bmpSize.y

        //Output font size in real pixels
        outputFontHieghtPx[0] = minHeightMultiline * displayMetrics.scaledDensity;


        //Adjust texture uv rect to real text size
        val uvRect:RectF = inputUVRect ?: fitTextToBitmapUVRect(textWidth = outputTextWidth,
                                                                textHeight = outputTextHeight,
                                                                bitmapSizeToCreate = bmpSize,
                                                                alignTextInBitmap = alignTextInBitmap)
        // RectF compares by value. The copy is skipped only when outputUVRect already holds the
        // same coordinates, and a null inputUVRect always leads to a copy.
        if(outputUVRect != inputUVRect)//Copy unless outputUVRect already equals inputUVRect
        {
            outputUVRect.apply {
                this.left = uvRect.left
                this.top = uvRect.top
                this.right = uvRect.right
                this.bottom = uvRect.bottom
            }
        }
        // A supplied bitmap is drawn over without clearing it, and Canvas requires it to be
        // mutable.
        val m_bitmap: Bitmap = inputBitmap ?: Bitmap.createBitmap(bmpSize.x, bmpSize.y, Bitmap.Config.ARGB_8888)

        //Render text to a texture
        val canvas = Canvas(m_bitmap)

        // Maps layout units to bitmap pixels. With a fitted uvRect, uvRect.width() equals
        // textWidth*z/bmp.x, so this reduces to z*scaledDensity. For example, 400 units, density
        // 2.5, bitmap 512: outputTextWidth 1000, z 0.512, scale 1.28.
        val scaleX = 1f *
                (bmpSize.x / max(1, outputTextWidth).toFloat()) *
                (uvRect.width()) *
                displayMetrics.scaledDensity
        val scaleY = 1f *
                (bmpSize.y / outputTextHeight.toFloat()) *
                (uvRect.height()) *
                displayMetrics.scaledDensity

        // Shifting by leftInsetPx*scaleX puts the leftmost line start on the uv left edge. This
        // matters for centred or opposite alignment, where the lines do not start at x = 0.
        canvas.translate(
            uvRect.left * bmpSize.x - leftInsetPx * scaleX,
            uvRect.top * bmpSize.y)
        canvas.scale(
            scaleX,
            scaleY
        )
        staticLayout.draw(canvas)

        return m_bitmap
    }

    //Compute the number of pixels the text size returned by calling draw would take.
    //Calculate output size of text after applying maxTextWidthPx
    //The function would return output text size, number of lines in text and output font height, but it would not draw itself on any canvas.
    fun precompute(displayMetrics: DisplayMetrics) {
        // The measurement steps repeat those in draw, so sizes from precompute match what draw
        // will produce. Both must change together.
        val textPaint: TextPaint = TextPaint()
        if(typeFace!=null)
            textPaint.typeface = typeFace
        else
            textPaint.typeface = Typeface.create(fontFamily, fontStyle)
        textPaint.color = color
        textPaint.isAntiAlias = antiAliasing
        textPaint.textSize = fontSize

        var leftInsetPx =Float.MAX_VALUE
        var rightInsetPx = 0f


        val maxTextWidthPxNoDensity = (maxTextWidthPx / displayMetrics.scaledDensity).toInt()

        val staticLayout = if (Build.VERSION.SDK_INT >= 23) {
            val builder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxTextWidthPxNoDensity)
            builder.setAlignment(textAlignment)
            builder.setLineSpacing(0f, rowInterval)

            builder.build()
        }else{
            @Suppress("DEPRECATION")
            StaticLayout(text, textPaint, maxTextWidthPxNoDensity, textAlignment, rowInterval, 0f, false)
        }

        val textHeightPx: Float = staticLayout.getHeight().toFloat()
        var textMaxLineWidthPx: Int = staticLayout.width

        outputLinesCount[0] = staticLayout.lineCount//Lines count

        //For multiline text find leftmost and rightmost points of lines and the first line height

        val lineTxtCnt = staticLayout.lineCount
        var minHeightMultiline = 0f
        for(i in 0 until lineTxtCnt)
        {
            val l_ph = staticLayout.getLineLeft(i)
            val r_ph = staticLayout.getLineRight(i)
            if(leftInsetPx>l_ph) leftInsetPx = l_ph
            if(rightInsetPx<r_ph) rightInsetPx = r_ph
            if(minHeightMultiline == 0f) minHeightMultiline = staticLayout.getLineBottom(i).toFloat() - staticLayout.getLineTop(i).toFloat()    //Find first line height
        }

        textMaxLineWidthPx = (rightInsetPx-leftInsetPx).toInt()
        //Output bounding rect, before any post processing

        outputSize.x = (textMaxLineWidthPx * displayMetrics.scaledDensity).toInt()
        outputSize.y = (textHeightPx * displayMetrics.scaledDensity).toInt()

        //Output font size in real pixels
        outputFontHieghtPx[0] = minHeightMultiline * displayMetrics.scaledDensity
    }

    companion object{
        fun fitTextToBitmapUVRect(
            textWidth: Int,
            textHeight: Int,
            bitmapSizeToCreate:Point,
            alignTextInBitmap:PointF //[0..1, 0..1]
        ):RectF{
            //Make text to perfecty fit bitmapSizeToCreate.
            // That means what only one dimension should be adjusted.
            val z:Float =
                1f / max(1f,max(textWidth / bitmapSizeToCreate.x.toFloat(),
                textHeight / bitmapSizeToCreate.y.toFloat())
            )

            val outputWidth2 = textWidth * z
            val outputHeight2 = textHeight * z
            val uvOff = PointF()
            // The spare space is split by the align factor: 0 puts the text at the start, 1 at the
            // end, 0.5 centres it.
            uvOff.x = (bitmapSizeToCreate.x - outputWidth2) * alignTextInBitmap.x / bitmapSizeToCreate.x
            uvOff.y = (bitmapSizeToCreate.y - outputHeight2) * alignTextInBitmap.y / bitmapSizeToCreate.y

            return RectF(
                uvOff.x,
                uvOff.y,
                outputWidth2 / bitmapSizeToCreate.x.toFloat() + uvOff.x,
                outputHeight2 / bitmapSizeToCreate.y.toFloat() + uvOff.y
            )
        }
    }
}
