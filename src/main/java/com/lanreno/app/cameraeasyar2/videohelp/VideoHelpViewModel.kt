/*
 * Shows and hides a help view with 300 ms scale-and-fade animations and reports each phase through
 * postValue signals. Both animated hides also call VideoHelpTimeCollector.dieForever, so that
 * collector stops gathering time after restart. The view's visibility serves as the guard: hides
 * skip views that are not VISIBLE, and show skips views that already are.
 */
package com.lanreno.app.cameraeasyar2.videohelp

import android.view.View
import androidx.lifecycle.ViewModel
import com.lanreno.app.SIGNAL_ON_MODAL_DID_DISAPPEAR
import com.lanreno.app.SIGNAL_ON_MODAL_WILL_APPEAR
import com.lanreno.app.SIGNAL_ON_MODAL_WILL_DISAPPEAR
import com.lanreno.app.SIGNAL_VIDEO_HELP_HIDE_BEGIN
import com.lanreno.app.SIGNAL_VIDEO_HELP_HIDE_COMPLETED
import com.lanreno.app.SIGNAL_VIDEO_HELP_SHOW_BEGIN
import com.lanreno.app.SIGNAL_VIDEO_HELP_SHOW_COMPLETED
import com.lanreno.app.animations.Ease
import com.lanreno.app.animations.EaseInterpolator
import com.lanreno.app.postValue
import com.lanreno.app.saveIntVar

class VideoHelpViewModel: ViewModel() {

	/**
	 * Stores 2 under "showVideoHelp", then starts the delayed hide.
	 */
	fun clickOnClassButton(view: View?) {
		saveIntVar("showVideoHelp", 2)
		this.hideDelayed(view)
	}

	fun hide(view: View?) {
		// Runs before the null and visibility checks, so the collector is flagged even when there
		// is nothing to hide.
		VideoHelpTimeCollector.dieForever()
		if (view == null) return
		if (view.visibility != View.VISIBLE) return
		view.clearAnimation()
		postValue(SIGNAL_VIDEO_HELP_HIDE_BEGIN, view)

		view.animate()
			?.alpha(0.0f)
			?.setDuration(300)
			?.scaleX(0.9f)
			?.scaleY(0.9f)
			?.setInterpolator(EaseInterpolator(Ease.QUAD_IN))
			?.withEndAction {
				view.visibility = View.GONE
				postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
				postValue(SIGNAL_VIDEO_HELP_HIDE_COMPLETED, view)
			}

		// HIDE_BEGIN is posted before the animation starts, but WILL_DISAPPEAR is posted only
		// after it has been started.
		postValue(SIGNAL_ON_MODAL_WILL_DISAPPEAR)
	}

	fun hideDelayed(view: View?) {
		VideoHelpTimeCollector.dieForever()
		if (view == null) return
		if (view.visibility != View.VISIBLE) return
		view.clearAnimation()

		// The begin signals wait for the start action, after the 300 ms delay, so the view is gone
		// about 600 ms after the call.
		view.animate()
			?.alpha(0.0f)
			?.setStartDelay(300)
			?.setDuration(300)
			?.scaleX(0.9f)
			?.scaleY(0.9f)
			?.setInterpolator(EaseInterpolator(Ease.QUAD_IN))
			?.withStartAction {
				postValue(SIGNAL_VIDEO_HELP_HIDE_BEGIN, view)
				postValue(SIGNAL_ON_MODAL_WILL_DISAPPEAR)
			}
			?.withEndAction {
				view.visibility = View.GONE
				postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
				postValue(SIGNAL_VIDEO_HELP_HIDE_COMPLETED, view)
			}
	}

	/**
	 * Skips the animation, the modal signals and dieForever.
	 */
	fun hideImmediately(view: View?) {
		if (view == null) return
		if (view.visibility != View.VISIBLE) return
		postValue(SIGNAL_VIDEO_HELP_HIDE_BEGIN, view)
		view.visibility = View.GONE
		postValue(SIGNAL_VIDEO_HELP_HIDE_COMPLETED, view)
	}

	fun show(view: View?) {
		if (view != null && view.visibility == View.VISIBLE) return

		if (view != null) {
			view.visibility = View.VISIBLE
			// Alpha isn't set here, so the fade starts from the view's current alpha, which is 0
			// after either animated hide.
			view.scaleX = 0.9f
			view.scaleY = 0.9f
		}

		view?.clearAnimation()
		// Also posted when view is null, with a null payload, together with WILL_APPEAR.
		postValue(SIGNAL_VIDEO_HELP_SHOW_BEGIN, view)

		view?.animate()
			?.alpha(1.0f)
			?.setDuration(300)
			?.scaleX(1.0f)
			?.scaleY(1.0f)
			?.setInterpolator(EaseInterpolator(Ease.QUAD_OUT))
			?.withEndAction {
				postValue(SIGNAL_VIDEO_HELP_SHOW_COMPLETED, view)
			}

		postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
	}
}
