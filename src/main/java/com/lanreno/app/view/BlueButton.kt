/*
 * A framed button whose enabled state drives its look: when enabled, the inner nextButton is
 * enabled, fully opaque and raised; otherwise it is dimmed to 20% alpha with no elevation. The XML
 * enabled attribute sets this at inflation, and setEnabled updates it later.
 */
package com.lanreno.app.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lanreno.app.R
import com.lanreno.app.getPx

class BlueButton : FrameLayout {

        // For programmatically initializing view
        constructor(context: Context) : super(context){ init(context, null) }
        // For inflating view from xml
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ init(context, attrs) }
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){ init(context, attrs) }

        fun Int.castToColor() : Int = this
            fun init(context: Context, attrs: AttributeSet?) {
                // Without attributes nothing is inflated, so a button built in code has no inner
                // views and setEnabled only changes its alpha.
                if(attrs == null) return
                inflate(context, R.layout.layout_blue_button, this)

                val attributes = context.obtainStyledAttributes(attrs, R.styleable.BlueButtonPreview)

                findViewById<TextView>(R.id.nextButtonText)?.apply {
                    text = attributes.getString(R.styleable.BlueButtonPreview_android_text)
                }

                // If the enabled attribute is missing, the button starts disabled.
                val isEnable = attributes.getBoolean(R.styleable.BlueButtonPreview_android_enabled, false)

                val nextButton = findViewById<View>(R.id.nextButton)
                nextButton?.apply {
                    isEnabled = isEnable
                }

                alpha = if(isEnable) 1.0f else 0.2f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Elevation exists only from Lollipop on, so older versions get only the alpha
                    // change.
                    nextButton?.elevation = if(isEnable) getPx(5) else 0f
                }

                attributes.recycle()
            }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val nextButton = findViewById<View>(R.id.nextButton)
        nextButton?.apply {
            isEnabled = enabled
        }
        // These are the same rules as in init, so state set in XML and state set in code look
        // alike.
        alpha = if(enabled) 1.0f else 0.2f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nextButton?.elevation = if(enabled) getPx(5) else 0f
        }
    }
}
