/*
 * Handles a social button tap as a () -> Unit callback. Every tap is logged. Only when the link is
 * non-empty does it report a statistics event, named through the renderer, and then open the link.
 */
package com.lanreno.app.cameraeasyar2.visitka

import android.content.Context
import android.util.Log
import com.lanreno.app.getStatParamsMarker
import com.lanreno.app.openLink
import com.lanreno.app.reportEvent

class SocialButtonClick(
    val key: String,
    val link: String,
    val renderer: VisitkaRenderer,
    val statName: String,
    val context: Context
) : (() -> Unit) {
    override operator fun invoke() {
        Log.w(VisitkaRenderer.TAG, "$key" + "Button is Clicked")
        // With an empty link the tap is only logged, and no event is reported or link opened.
        if (link.isNotEmpty()) {
            reportEvent(renderer.getStatName(statName), getStatParamsMarker(renderer.data, 0))
            openLink(link, context)
        }
    }
}
