/*
 * Works like ZodiakElement but inflates layout_zodiak_element2; it reads the same ZodiakElement
 * styleable, so both views take the same icon and title attributes.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanreno.app.cameraeasyar2.R

class ZodiakElement2(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    init {
        inflate(context, R.layout.layout_zodiak_element2, this)
        context.obtainStyledAttributes(attributeSet, com.lanreno.app.R.styleable.ZodiakElement).run{
            findViewById<ImageView>(R.id.icon).setImageDrawable(getDrawable(0))
            findViewById<TextView>(R.id.title).text = getString(1)
            this.recycle()
        }
    }
}
