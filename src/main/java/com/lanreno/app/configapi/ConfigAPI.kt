package com.lanreno.app.configapi

import android.util.Log
import com.lanreno.app.SERVER_URL
import com.lanreno.app.getRequestExpectedObject

object ConfigAPI {
    const val TAG = "CameraAR-config"

    /**
     * The config the server last answered; null until getConfigWebOnly() has succeeded.
     */
    var config: ConfigAPIResponse? = null

    /**
     * Asks the server only (no cache). A failure is logged and keeps the previous config.
     */
    fun getConfigWebOnly(): ConfigAPIResponse? {
        return try {
            "${SERVER_URL}config.php".getRequestExpectedObject(ConfigAPIResponse.serializer()).also { config = it }
        } catch (e: Exception) {
            Log.w(TAG, "getConfigWebOnly() error: $e")
            null
        }
    }
}
