/*
 * Switches the camera screen between a default scanning panel and a QR panel according to a
 * QRState. Assigning state goes through a setter that calls updateState. updateState looks up both
 * FrameLayouts on the activity and either cross-fades them over 400 ms with a quartic ease or, for
 * TRACK_MATERIAL, swaps them instantly. It also colors the status and navigation bars, and for the
 * two faded states starts ScanAnimator on the scanningFrame group with a state-specific set of
 * view ids. No view references are kept, so the panels must exist in the activity's layout
 * whenever a state is applied.
 */
package com.lanreno.app.cameraeasyar2.qrmaterial

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lanreno.app.animations.Ease
import com.lanreno.app.animations.EaseInterpolator
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.scananimation.ScanAnimator
import com.lanreno.app.coloredStatusAndNavigation

/**
 * Takes the activity rather than views, so every update repeats findViewById for each panel.
 */
class QRStateController(val activity: CameraActivity) {
    // Changing the state refreshes the panels only when the value actually changes
    var state = QRState.DEFAULT
        set(newValue) {
            val prev = field
            field = newValue
            // Logged at warning level on every assignment, even when the value is unchanged and no
            // refresh follows.
            Log.w(TAG, "state was: $prev -> $newValue")
            if (prev != newValue) {
                updateState()
            }
        }

    fun nextState() {
        when (state) {
            QRState.DEFAULT -> {
                state = QRState.DEFAULT
            }
            QRState.SEND_MATERIAL -> {
                state = QRState.DEFAULT
            }
            QRState.TRACK_MATERIAL -> {
                state = QRState.DEFAULT
            }
        }
    }

    fun toggleState() {
        when (state) {
            QRState.DEFAULT -> {
                state = QRState.DEFAULT
            }
            QRState.SEND_MATERIAL -> {
                state = QRState.DEFAULT
            }
            QRState.TRACK_MATERIAL -> {
                state = QRState.DEFAULT
            }
        }
    }

    /**
     * The property initializer bypasses the setter, so the starting DEFAULT layout is applied only
     * if this is called directly; calling it also re-applies the current state.
     */
    fun updateState() {
        when (state) {
            QRState.DEFAULT -> {
                // show defaultScanningPanel, hide scanningQRPanel
                activity.findViewById<FrameLayout>(R.id.defaultScanningPanel).animate()
                        .setDuration(400)
                        .setInterpolator(EaseInterpolator(Ease.QUART_IN_OUT))
                        .alpha(1F)
                        .withStartAction {
                            // Made visible when the fade-in starts, so a panel left INVISIBLE by
                            // an earlier fade-out can be seen again.
                            activity.findViewById<FrameLayout>(R.id.defaultScanningPanel).visibility = View.VISIBLE
                        }
                        .start()
                activity.findViewById<FrameLayout>(R.id.scanningQRPanel).animate()
                        .setDuration(400)
                        .setInterpolator(EaseInterpolator(Ease.QUART_IN_OUT))
                        .alpha(0F)
                        .withEndAction {
                            // Hidden only after the fade-out ends, so the panel stays visible
                            // while its alpha drops.
                            activity.findViewById<FrameLayout>(R.id.scanningQRPanel).visibility = View.INVISIBLE
                        }
                        .start()
                // All three states apply the same fblack_90 color to both the status bar and the
                // navigation bar.
                val color = activity.resources.getColor(com.lanreno.app.R.color.fblack_90)
                activity.coloredStatusAndNavigation(color, color)
                // If scanningFrame is absent, the method returns here and no scan animation
                // starts, while the panel fades above keep running.
                val group = activity.findViewById<ViewGroup>(com.lanreno.app.CameraGarreTix2.R.id.scanningFrame) ?: return
                ScanAnimator.play(group, intArrayOf(R.id.hand_2, R.id.animated_photo_1, R.id.animated_photo_2, R.id.qr_shadow_2))
            }
            // Same steps as DEFAULT with the two panels' roles swapped and a different set of ids
            // passed to ScanAnimator.
            QRState.SEND_MATERIAL -> {
                // hide defaultScanningPanel, show scanningQRPanel
                activity.findViewById<FrameLayout>(R.id.defaultScanningPanel).animate()
                        .setDuration(400)
                        .setInterpolator(EaseInterpolator(Ease.QUART_IN_OUT))
                        .alpha(0F)
                        .withEndAction {
                            activity.findViewById<FrameLayout>(R.id.defaultScanningPanel).visibility = View.INVISIBLE
                        }
                        .start()
                activity.findViewById<FrameLayout>(R.id.scanningQRPanel).animate()
                        .setDuration(400)
                        .setInterpolator(EaseInterpolator(Ease.QUART_IN_OUT))
                        .alpha(1F)
                        .withStartAction {
                            activity.findViewById<FrameLayout>(R.id.scanningQRPanel).visibility = View.VISIBLE
                            activity.findViewById<FrameLayout>(R.id.scanningQRPanel).alpha = 0F
                        }
                        .start()
                val color = activity.resources.getColor(com.lanreno.app.R.color.fblack_90)
                activity.coloredStatusAndNavigation(color, color)
                val group = activity.findViewById<ViewGroup>(com.lanreno.app.CameraGarreTix2.R.id.scanningFrame) ?: return
                ScanAnimator.play(group, intArrayOf(R.id.hand, R.id.animated_qr_1, R.id.animated_qr_2, R.id.qr_shadow))
            }
            // Sets visibility directly: no fade, the QR panel is shown at full alpha, and no scan
            // animation plays.
            QRState.TRACK_MATERIAL -> {
                // switch panels without animation
                activity.findViewById<FrameLayout>(R.id.defaultScanningPanel).visibility = View.INVISIBLE
                // Cancelling stops any running fade on this panel, and a cancelled
                // ViewPropertyAnimator skips its end action, so a pending DEFAULT fade-out cannot
                // set it INVISIBLE after this.
                activity.findViewById<FrameLayout>(R.id.scanningQRPanel).animate().cancel()
                activity.findViewById<FrameLayout>(R.id.scanningQRPanel).alpha = 1F
                activity.findViewById<FrameLayout>(R.id.scanningQRPanel).visibility = View.VISIBLE
                val color = activity.resources.getColor(com.lanreno.app.R.color.fblack_90)
                activity.coloredStatusAndNavigation(color, color)
            }
        }
    }

    companion object {
        /**
         * Log tag used by the state setter.
         */
        val TAG = "CameraAR-qsc"
    }
}
