/*
 * Compound view that inflates the contact button layout and fills its icon, circle and title from
 * XML attributes.
 */
package com.lanreno.app.cameraeasyar2.visitka

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.lanreno.app.cameraeasyar2.R

class VisitkaButtonAddContact @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    init {
        inflate(context, R.layout.layout_visitka_contact_button, this)

        val array = context.obtainStyledAttributes(
            attrs, com.lanreno.app.R.styleable.VisitkaButtonAddContact
        )

        // Styleable indices: 0 = circle drawable, 1 = icon drawable, 2 = title text
        findViewById<ImageView>(R.id.icon).setImageDrawable(
            array.getDrawable(
                1
            )
        )
        findViewById<ImageView>(R.id.icon_circle).setImageDrawable(
            array.getDrawable(
                0
            )
        )
        findViewById<TextView>(R.id.title).text = array.getText(2)

        // Recycle after the last read; the TypedArray must not be used afterwards.
        array.recycle()
    }
}
