/*
 * Arranges children on a circle of radius 360 px around the content center, and onMeasure sizes
 * the view to hold them. Children 0 to 5 sit on the left arc from 120 to 195 degrees; from index 6
 * on, each point is reflected through the center to the right side, and angles repeat every six
 * children. onLayout and onMeasure each carry their own copy of the position math, so a change to
 * one must be made in the other.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class ZodiakLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ViewGroup(context, attrs, defStyleAttr) {

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Content center in this view's own coordinates: half the width, shifted by half the
        // padding difference.
        val parentCoord = Pair((r - l + paddingLeft - paddingRight) / 2f, (b - t + paddingTop - paddingBottom) / 2f )

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // [0] reflects the point through the center; [1] and [2] choose the child's side. For
            // the first six, the child extends left with its right edge h/2 past the point; from
            // index 6 it extends right, starting h/2 before the point.
            val coefCoord = floatArrayOf(-1f, 1f, 1f)
            if (i >= 6) {
                coefCoord[0] = 1f
                coefCoord[1] = 0f
                coefCoord[2] = -1f
            }
            // Angle in radians: starts at 120 degrees, 15 degrees per child
            val rad = 2.0943952f + (i % 6) * 0.2617994f
            // E.g. child 0 at 120 degrees lands 180 px left of and about 312 px above the center;
            // child 6 lands 180 px right of and about 312 px below it.
            val coord = Pair(parentCoord.first - coefCoord[0] * 360f * cos(rad), parentCoord.second + coefCoord[0] * 360f * sin(rad))

            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            val childWidth = child.measuredWidth.toFloat()
            val childHeight = child.measuredHeight.toFloat()

            val left = coord.first - coefCoord[1] * childWidth + coefCoord[2] * childHeight / 2
            val top = coord.second - childHeight / 2
            val right = left + childWidth
            val bottom = top + childHeight

            child.layout(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        }
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The result of super is replaced below, and the incoming specs do not affect the final
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Extents start at 0, so the box always contains the center.
        var maxWidth = 0f
        var minWidth = 0f

        var maxHeight = 0f
        var minHeight = 0f

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val coefCoord = floatArrayOf(-1f, 1f, 1f)
            if (i >= 6) {
                coefCoord[0] = 1f
                coefCoord[1] = 0f
                coefCoord[2] = -1f
            }
            // Angle in radians: starts at 120 degrees, 15 degrees per child
            val rad = 2.0943952f + (i % 6) * 0.2617994f
            val coord = Pair(-coefCoord[0] * 360f * cos(rad), coefCoord[0] * 360f * sin(rad))

            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight

            val left = coord.first - coefCoord[1] * childWidth + coefCoord[2] * childHeight / 2
            val top = coord.second - childHeight / 2
            val right = left + childWidth
            val bottom = top + childHeight

            if (maxWidth < right) {
                maxWidth = right
            }

            if (minWidth > left) {
                minWidth = left
            }

            if (minHeight > top) {
                minHeight = top
            }

            if (maxHeight < bottom) {
                maxHeight = bottom
            }
        }

        // Doubling the larger extent keeps the box symmetric about the center, as onLayout
        // assumes. E.g. a right edge at 400 and a left edge at -350 give 800 plus horizontal
        // padding.
        val width = (max(abs(maxWidth), abs(minWidth)) * 2 + paddingLeft + paddingRight).toInt()
        val height = (max(abs(maxHeight), abs(minHeight)) * 2 + paddingTop + paddingBottom).toInt()

        this.setMeasuredDimension(width, height)
    }
}
