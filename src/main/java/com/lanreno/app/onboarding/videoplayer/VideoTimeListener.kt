/*
 * Polls a registered VP's playback position on a background thread and reports it through two
 * callbacks. One fires on every change of position, the other when playback moves forward past an
 * entry of specificTimes. startListen needs the VP's id, and the loop ends once stopListening
 * clears the flag or close() removes the id from VP.i. Both callbacks run on that background
 * thread, not on the main thread.
 */
package com.lanreno.app.onboarding.videoplayer

import android.util.Log

import kotlin.concurrent.thread

class VideoTimeListener(
    var callback: ((currentTime: Int) -> Unit)?,
    var specificTimes: List<Int>? = null,
    var callbackSpecific: ((specificTime: Int, index: Int) -> Unit)?
) {
    private var _started = false
    var currentPosition = 0
    var previewPosition = 0
    var vp: VP? = null

    /**
     * Returns the last listed time t with previewTime < t <= currentTime, with its index, or else
     * (-1, 0). With times [1000, 3000], a move from 900 to 1100 gives (1000, 0), a seek from 500
     * to 3500 gives only (3000, 1), and moving backwards gives nothing.
     */
    fun isSpecificTimeCompleted(previewTime: Int, currentTime: Int): Pair<Int, Int> {
        if (specificTimes == null) return Pair(-1, -1)

        var result = -1
        var resultIndex = 0
        specificTimes?.forEachIndexed { index, specificTime: Int ->
            if (previewTime < specificTime && currentTime >= specificTime) {
                resultIndex = index
                result = specificTime
            }
        }

        return Pair(result, resultIndex)
    }

    //return time that's changed
    fun isTimeChanged(previewTime: Int, currentTime: Int): Int {
        return if (previewTime != currentTime) currentTime else -1
    }

    fun onTick(time: Int) {
        callback?.invoke(time)
    }

    fun onTickSpecific(time: Int, index: Int) {
        callbackSpecific?.invoke(time, index)
    }

    fun startListen(id: String) {
        if (_started) return

        _started = true

        thread {
            var isFirst = true
            while (_started && (isFirst || VP.i[id] != null)) {
                isFirst = false
                val currentVP = VP.i[id] ?: break

                //if MediaPlayer release during get time
                val newCurrentPosition = synchronized(currentVP) { currentVP.mediaPLayer?.currentPosition ?: 0 }

                if (newCurrentPosition != currentPosition) {
                    val width = currentVP.textureView?.width?.toFloat() ?: 0f
                    val height = currentVP.textureView?.height?.toFloat() ?: 0f
                    val delta = newCurrentPosition - currentPosition
                    Log.w("timer", "$id currentPosition: $newCurrentPosition delta: $delta (${width}, ${height})")
                }

                // previewPosition starts at 0, so the first reading counts as a change whenever
                // the player is already past position 0.
                previewPosition = currentPosition
                currentPosition = newCurrentPosition

                callback?.let {
                    val time = isTimeChanged(previewPosition, currentPosition)
                    if (time >= 0) {
                        onTick(time)
                    }
                }

                callbackSpecific?.let {
                    val (time, index) = isSpecificTimeCompleted(previewPosition, currentPosition)
                    if (time > 0) {
                        onTickSpecific(time, index)
                    }
                }
            }
        }
    }

    fun stopListening() {
        _started = false
    }
}
