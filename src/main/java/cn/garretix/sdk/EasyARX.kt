package cn.garretix.sdk

import android.util.Log
import cn.garretix.Engine

/**
 * The engine's process-wide hooks and the frame timing log.
 */
class EasyARX {
    companion object {
        const val TAG = "CameraAR-eax"

        /** Logs the time of each tickTime mark; off by default, as GarreTixController.CALC_TIMES. */
        @JvmField
        var CALC_TIMES = false

        @JvmStatic
        fun tickTime(name: String) {
            Log.w(TAG, "$name ${System.nanoTime()}")
        }

        /** The engine stops handing out camera frames while the app is paused. */
        fun engineOnPause() {
            Engine.onPause()
        }

        fun engineOnResume() {
            Engine.onResume()
        }
    }
}
