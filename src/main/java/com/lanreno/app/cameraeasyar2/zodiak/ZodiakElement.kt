/*
 * Inflates layout_zodiak_element into this LinearLayout, then sets its icon and title from the XML
 * attributes at positions 0 and 1 of the ZodiakElement styleable before recycling them.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanreno.app.cameraeasyar2.R

class ZodiakElement(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    init {
        inflate(context, R.layout.layout_zodiak_element, this)
        context.obtainStyledAttributes(attributeSet, com.lanreno.app.R.styleable.ZodiakElement).run{
            findViewById<ImageView>(R.id.icon).setImageDrawable(getDrawable(0))
            findViewById<TextView>(R.id.title).text = getString(1)
            this.recycle()
        }
    }
}
