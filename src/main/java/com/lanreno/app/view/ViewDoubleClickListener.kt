/*
 * A click listener that calls its handler only when a click comes within intervalMs of the
 * previous one, timed with the elapsed-realtime clock.
 */
package com.lanreno.app.view

import android.os.SystemClock
import android.view.View

class ViewDoubleClickListener(private val intervalMs: Long = 500, val handler: (View) -> Unit) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        var tClick = false
        if (SystemClock.elapsedRealtime() - lastTimeClicked < intervalMs)
            tClick = true
        lastTimeClicked = SystemClock.elapsedRealtime()

        if(tClick)
            handler.invoke(v)
    }
}
