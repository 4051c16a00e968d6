/*
 * A framed button view that inflates a layout holding one text view and keeps the title property
 * and that text in step, reading the initial title from the XML title attribute.
 */
package com.lanreno.app.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.lanreno.app.R

open class AlertDialogButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var title = ""

    init {
        val density: Float = this.resources.displayMetrics.density
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.AlertDialogButton)
        inflate(context, R.layout.layout_alert_dialog_button, this)

        val alertTextView = findViewById<TextView>(R.id.alertButtonText)

        // A missing attribute leaves the title empty.
        title = attributes.getString(R.styleable.AlertDialogButton_title) ?: title
        attributes.recycle()
        alertTextView.text = title
    }

    fun setText(v: String){
        title = v
        findViewById<TextView>(R.id.alertButtonText)?.text = v
    }

}
