/*
 * Counts frames on the main thread and adds up time reported through collectTime until a 5000
 * threshold is crossed, then posts SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW. A single shared instance is
 * created lazily by collectTime. Its constructor starts a Choreographer loop whose only job is to
 * advance frame, which lets collectTime accept at most one report per frame. The companion holds
 * all counting state. A persisted string flag, set by dieForever, stops a new instance from being
 * created and switches collection off for the process.
 */
package com.lanreno.app.cameraeasyar2.videohelp

import android.util.Log
import android.view.Choreographer
import com.lanreno.app.SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW
import com.lanreno.app.SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY
import com.lanreno.app.loadStringVar
import com.lanreno.app.postValue
import com.lanreno.app.runOnMainThread
import com.lanreno.app.saveStringVar

class VideoHelpTimeCollector : Choreographer.FrameCallback {

	var displayLinkStarted = false
	var frame: Int = 0

	/**
	 * Delegates to update, which posts this callback again, so it keeps running every frame until
	 * removeFrameCallback is called.
	 */
	override fun doFrame(frameTimeNanos: Long) {
		this.update()
	}

	fun startDisplayLink() {
		// Stops the same callback from being posted twice while the loop is already running.
		if (this.displayLinkStarted) return

		// Choreographer.getInstance returns the calling thread's Choreographer, so posting from
		// the main thread ties the loop to the main thread's frames.
		runOnMainThread(0) {
			Choreographer.getInstance().postFrameCallback(this@VideoHelpTimeCollector)
		}
		this.displayLinkStarted = true
	}

	fun stopDisplayLink() {
		runOnMainThread(0) {
			Choreographer.getInstance().removeFrameCallback(this@VideoHelpTimeCollector)
		}
	}

	fun update() {
		this.frame += 1
		// Frame callbacks run only once, so the callback has to be posted again to get the next
		// frame.
		Choreographer.getInstance().postFrameCallback(this)
	}

	companion object {
		var instance: VideoHelpTimeCollector? = null
		val TAG = "CameraAR-vhtc"
		val eventTime = 5000.0
		var isDied = false
		var _isDieForever = false
		var collectedTime = 0.0
		var lastFrameCollectIndex: Int = -1

		/**
		 * Each accepted call adds 16.0: after 312 calls the total is 4992, and the 313th call
		 * reaches 5008 and fires the signal.
		 */
		fun collectFrame() {
			VideoHelpTimeCollector.collectTime(16.0)
		}

		fun collectTime(time: Double) {
			if (VideoHelpTimeCollector.isDied) return
			if (VideoHelpTimeCollector.instance == null) {
				// The persisted flag is read only when there is no instance yet, so a flag set
				// while an instance exists takes effect after reset clears it.
				if (VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag) {
					VideoHelpTimeCollector._isDieForever = true
					VideoHelpTimeCollector.die()
					return

				}

				VideoHelpTimeCollector.instance = VideoHelpTimeCollector()
			}

			val instance = VideoHelpTimeCollector.instance ?: return

			// защиты
			if (instance.frame == VideoHelpTimeCollector.lastFrameCollectIndex) return
			VideoHelpTimeCollector.lastFrameCollectIndex = instance.frame

			val newCollectedTime = VideoHelpTimeCollector.collectedTime + time
			// Fires only on the call that crosses the threshold; totals already at or above 5000
			// fall through to the else branch.
			if (VideoHelpTimeCollector.collectedTime < VideoHelpTimeCollector.eventTime &&
				newCollectedTime >= VideoHelpTimeCollector.eventTime
			) {
				postValue(SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW, newCollectedTime)
				instance.stopDisplayLink()

			} else {
				VideoHelpTimeCollector.collectedTime = newCollectedTime
			}
		}

		/**
		 * Clears the counters and sets isDied, which makes every later collectTime return at once.
		 */
		fun die() {
			VideoHelpTimeCollector.reset()
			VideoHelpTimeCollector.isDied = true
		}

		/**
		 * Only writes the persisted flag; collection stops later, when collectTime next has to
		 * create an instance.
		 */
		fun dieForever() {
			if (VideoHelpTimeCollector.isDiedForever) return
			VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag = true
		}

		fun reset() {
			if (VideoHelpTimeCollector.instance != null) {
				VideoHelpTimeCollector.instance?.stopDisplayLink()
				VideoHelpTimeCollector.instance = null
			}
			VideoHelpTimeCollector.lastFrameCollectIndex = -1
			VideoHelpTimeCollector.collectedTime = 0.0
		}

		/**
		 * Stored as a string: any non-empty value counts as set, and false writes an empty string.
		 */
		var videoHelpTimeCollectorIsDiedFlag: Boolean
			get() = loadStringVar(SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY, "").length > 0
			set(value) {
				Log.w(VideoHelpTimeCollector.TAG, "setVideoHelpTimeCollectorIsDiedFlag($value)")
				if (value) saveStringVar(SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY, "YES")
				else saveStringVar(SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY, "")
			}

		var isDiedForever: Boolean = false
			get() = VideoHelpTimeCollector._isDieForever
	}

	/**
	 * Creating the instance in collectTime starts frame counting straight away.
	 */
	init {
		this.startDisplayLink()
	}
}
