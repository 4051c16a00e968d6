/*
 * Draws a block of text fitted inside a circle whose diameter is the view's height, centered in
 * the content area. On each draw, onDraw measures one line height and calcFreeWidth turns each
 * row's distance from the circle's center into a chord width. generateWords splits the text into
 * measured WordHolders, fillFreeRows packs them greedily into those widths, and splitWordsToRows
 * joins each row back into a string. getRowOffset then places each row's baseline and anchor. Row
 * indices match across these steps, so packed row k is drawn against chord k, and style fields
 * reach drawing only through the shared textPaint built by initTextPaint.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.lanreno.app.R
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos

class CircleTextView : View {

    var text = ""
    var textSize = 14
    var textColor = Int.MIN_VALUE
    /**
     * Index into Paint.Align.values() (LEFT, CENTER, RIGHT), so the default 1 means CENTER.
     */
    var textAlign = 1
    var fontFamily = ""
    var antiAliasing = true
    /**
     * Line height multiplier: onDraw's rowHeight is glyph height times this, e.g. 20 px glyphs at
     * 1.5 give 30 px rows.
     */
    var rowInterval = 1.0f

    /**
     * Created once and reused; the style fields above take effect only after initTextPaint copies
     * them in.
     */
    var textPaint: TextPaint? = null

    var textStyle = 0

    /**
     * Without attributes the paint is built from the field defaults, and then a fixed sample text
     * is shown.
     */
    constructor(context: Context?) : super(context) {
        initTextPaint()
        text = "Запаситесь парочкой хороших отмазок, сегодня вам, возможно, придется оправдываться. Можно, конечно, попытаться объяснить, что претензии к вам не совсем обоснованны, однако в некоторых случаях проще и быстрее бывает демонстративно покаяться в грехах, а потом сделать все по-своему."
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        attrs?.let {
            // Attributes are read by position in the R.styleable.CircleTextView array, so these
            // indices must match its order; each missing one falls back to the same default as its
            // field.
            val a: TypedArray? = context?.obtainStyledAttributes(attrs, R.styleable.CircleTextView)
            a?.let {
                text = it.getString(2) ?: ""
                textSize = it.getDimensionPixelSize(5, 14)
                fontFamily = it.getString(0) ?: ""
                textColor = it.getColor(4, Int.MIN_VALUE)
                textStyle = it.getInteger(6, 0)
                textAlign = it.getInteger(3, 1)
                rowInterval = it.getFloat(1, 1f)
                antiAliasing = true
                it.recycle()
            }
        }
        // Runs after the attributes are read so the paint picks up their values; it also runs when
        // attrs is null.
        initTextPaint()
    }

    /**
     * Returns the total and per-row chord widths of a circle with diameter equal to the view
     * height. y is the row's top edge measured up from the center; below the center it moves to
     * the row's bottom edge, so the chord is taken at the row edge farthest from the center.
     * Worked: height 400, no padding, rowHeight 20: row 0 has y 200 and width 0, row 10 has y 0
     * and width 400, row 11 has y -40 and width about 392.
     */
    fun calcFreeWidth(rowHeight: Float): Pair<Float, ArrayList<Float>> {
        var allFreeWidth = 0f

        val windowHeight = height.toFloat()
        val paddings = arrayListOf(paddingTop.toFloat(), paddingBottom.toFloat(), paddingLeft.toFloat(), paddingRight.toFloat())

        val windowFreeHeight = windowHeight - paddings[0]
        // Integer division on whole pixels; the inclusive loop below then yields up to
        // windowRowCount + 1 rows.
        val windowRowCount = (windowFreeHeight - paddings[1]).toInt() / rowHeight.toInt()

        val listRowFreeWidth = arrayListOf<Float>()
        val rowAreaWidth = windowHeight

        for (row in 0..windowRowCount) {
            var y = windowHeight / 2f - paddings[0] - row * rowHeight
            if (y < 0) {
                y -= rowHeight
                // Stops once the row edge falls below the bottom of the circle.
                if (y < -rowAreaWidth / 2f) {
                    break
                }
            }
            val realWidth = rowAreaWidth * cos(asin(y / (rowAreaWidth / 2f)))
            listRowFreeWidth.add(realWidth)
            allFreeWidth += realWidth
        }
        return Pair(allFreeWidth, listRowFreeWidth)
    }

    /**
     * Centers the same chord width that calcFreeWidth computes inside the content width and
     * returns the gap on its left, e.g. width 400, no padding, chord 392 gives 4.
     */
    fun calcSinOffsetLeft(index: Int, bound: Rect, rowHeight: Float): Float {
        val windowHeight = height.toFloat()
        var y = windowHeight / 2f - index * rowHeight - paddingTop
        if (y < 0f) {
            y -= rowHeight
        }
        val result = windowHeight * cos(asin(y / (windowHeight / 2f)))
        return (width - paddingLeft - paddingRight - result) / 2f
    }

    /**
     * Greedily packs words in order. Each row of at least 1 px takes its next word even if that
     * word is wider than the row, then adds following words while the remaining width exceeds the
     * next word's width. Narrower rows get one empty word so row indices keep matching chord
     * indices. The flag is true only when the last word was placed; otherwise rows ran out first.
     * E.g. width 100 with words 40, 30, 50: 40 leaves 60, 30 fits and leaves 30, 50 does not, so
     * 50 opens the next row.
     */
    fun fillFreeRows(words: ArrayList<WordHolder>, freeRows: Pair<Float, ArrayList<Float>>): Pair<Boolean, ArrayList<ArrayList<WordHolder>>> {
        val rows = arrayListOf<ArrayList<WordHolder>>()
        var finishFill = false
        val rowWidths = freeRows.second
        var counter = 0
        loop@ for (freeRow in rowWidths.indices) {
            rows.add(arrayListOf())
            var wholeRowWidth = rowWidths[freeRow]
            val row = rows[freeRow]
            if (wholeRowWidth < 1) {
                row.add(WordHolder("", textPaint!!))
                continue@loop
            }
            var maxed = false
            outer@ while (!maxed) {
                val word = words[counter]
                row.add(word)
                wholeRowWidth -= word.width
                if (counter + 1 < words.size && wholeRowWidth > words[counter + 1].width) {
                    counter += 1
                    continue@outer
                } else if (counter + 1 >= words.size) {
                    finishFill = true
                    break@loop
                } else {
                    maxed = true
                }
            }
            counter += 1
        }
        return Pair(finishFill, rows)
    }

    /**
     * Splits on single spaces only, so repeated spaces yield empty words; each word is measured
     * once with the given paint.
     */
    fun generateWords(text: String, paint: TextPaint): ArrayList<WordHolder> {
        val result = arrayListOf<WordHolder>()
        result.addAll(text.split(" ").map { WordHolder(it, paint) })
        return ArrayList(result)
    }

    /**
     * Width includes a trailing space, so packing reserves the gap that splitWordsToRows later
     * inserts between words.
     */
    class WordHolder(var text: String, paint: TextPaint) {
        var width = paint.measureText("$text ")

        /**
         * Needed after the paint's size or typeface changes, since width is otherwise fixed at
         * construction.
         */
        fun updateLength(paint: TextPaint) {
            width = paint.measureText("$text ")
        }
    }

    /**
     * y is the baseline: the row's top, plus extraOffsetY (the glyph ascent), plus half the
     * spacing added by rowInterval. E.g. glyph height 20 at rowInterval 1.5: rowHeight 30,
     * rowHeight / rowInterval 20, so 5 px sit above the glyphs. x follows the paint's alignment,
     * because drawText treats x as the left, middle or right of the string.
     */
    fun getRowOffset(index: Int, s: String, textPaint: TextPaint?, rowHeight: Float, extraOffsetY: Float): Pair<Float, Float> {
        val bounds = Rect()
        textPaint?.getTextBounds(s, 0, s.length, bounds)
        val y = index * rowHeight + extraOffsetY + (rowHeight - rowHeight / rowInterval) / 2
        var x = 0f
        // LEFT starts at the chord's left edge and RIGHT mirrors it. CENTER uses the content
        // area's middle.
        when (textPaint?.textAlign) {
            Paint.Align.LEFT -> {
                x = calcSinOffsetLeft(index, bounds, rowHeight)
            }
            Paint.Align.CENTER -> {
                x = (width - paddingLeft - paddingRight).toFloat() / 2
            }
            Paint.Align.RIGHT -> {
                x = width - paddingLeft - paddingRight - calcSinOffsetLeft(index, bounds, rowHeight)
            }
            null -> {}
        }
        return Pair(x, y)
    }

    fun initTextPaint() {
        if (textPaint == null) {
            textPaint = TextPaint()
        }
        textPaint?.isAntiAlias = antiAliasing
        val scale: Float = resources.displayMetrics.density
        textPaint?.textSize = textSize.toFloat()
        // textAlign must be 0 to 2 here, since it indexes the enum's values.
        textPaint?.textAlign = Paint.Align.values()[textAlign]
        textPaint?.typeface = Typeface.create(fontFamily, textStyle)
        textPaint?.color = textColor
    }

    /**
     * Lays out the whole text again on every draw, so text and rowInterval changes show on the
     * next draw, while paint-related fields also need initTextPaint.
     */
    public override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        Log.d("happy","onDraw CircleTextView width:${width}, height:${height}" )
        // From here on, drawing coordinates are relative to the content area's top-left corner.
        canvas?.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        val bounds = Rect()
        val paint = textPaint ?: return
        // Get height of 1 row of text
        paint.getTextBounds("1g", 0,2, bounds)

        // The digit and the descender of g span both ascent and descent; top is negative, and its
        // absolute value shifts each row down to its baseline.
        val textBound = Triple(bounds.height().toFloat(), bounds.top.toFloat(), bounds.bottom.toFloat())
        val rowHeight = textBound.first * rowInterval
        // Reached when the glyph bound is empty or rowInterval is not positive.
        if (rowHeight <= 0) {
            Log.w("zodiak", "CircleText onDraw fail because rowHeight <= 0 ($rowHeight)")
            return
        }
        // Calc free horizontal space for each row according to circle form
        val freeWidth = calcFreeWidth(rowHeight)

        // Generate words as list
        val generatedWords = generateWords(text, paint)

        // Group words in row in way, that take up place corresponded for each row on horizontal
        val rows = splitWordsToRows(fillFreeRows(generatedWords, freeWidth).second)

        // Draw each row
        rows.forEachIndexed { index, row ->
            val (x, y) = getRowOffset(index, row, paint, rowHeight, abs(textBound.second))
            // Only packed rows are drawn; words left over after the last chord are not shown.
            canvas?.drawText(row, 0, row.length, x, y, paint)
        }
    }

    /**
     * Joins each row's words with single spaces. The empty placeholder row becomes an empty string
     * that still takes its index, so later rows keep their vertical positions.
     */
    fun splitWordsToRows(filledRows: ArrayList<ArrayList<WordHolder>>): ArrayList<String> {
        val result = arrayListOf<String>()
        filledRows.forEach {  row ->
            var wholeRow = ""
            row.forEach { word ->
                if (wholeRow.isNotEmpty()) {
                    wholeRow += " ${word.text}"
                } else {
                    wholeRow += word.text
                }
            }
            result.add(wholeRow)
        }
        return result
    }
}
