/*
 * Compound view that inflates the circle button layout and sets its icon and circle images from
 * XML attributes.
 */
package com.lanreno.app.cameraeasyar2.visitka

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import com.lanreno.app.cameraeasyar2.R

class VisitkaButtonCircle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    var link: String

    init {
        inflate(context, R.layout.layout_visitka_circle_button, this)

        val array = context.obtainStyledAttributes(
            attrs, com.lanreno.app.R.styleable.VisitkaButtonCircle
        )

        // Styleable indices: 0 = icon drawable, 1 = circle drawable
        findViewById<ImageView>(R.id.icon)
            .setImageDrawable(array.getDrawable(0))
        findViewById<ImageView>(R.id.icon_circle)
            .setImageDrawable(array.getDrawable(1))

        array.recycle()

        // Must be assigned in init because the property has no initializer; it stays empty until a
        // caller sets it.
        link = ""

    }
}
