package com.lanreno.app.api.pushcompany

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import com.lanreno.app.MyApp
import com.lanreno.app.SERVER_URL
import com.lanreno.app.fdel
import com.lanreno.app.fread
import com.lanreno.app.fwrite
import com.lanreno.app.getRequestExpectedObject
import kotlinx.serialization.json.Json
import kotlin.concurrent.thread

/**
 * The push campaign: notifications that PushReceiver fires one after another, each after its delay.
 */
object PushCompanyAPI {
    const val TAG = "CameraAR-pca"

    /**
     * The campaign's folder in the app's files: the campaign (push.json) and what was delivered
     * (progress.txt).
     */
    const val DISC_DIR = "pushcompany"
    const val CACHE_FILE = "$DISC_DIR/push.json"

    /**
     * The cached campaign, or unless there is one (or force), the server's, which is then cached.
     * Null when neither can be had.
     */
    fun getCatchSync(force: Boolean, context: Context?): PushCompanyResponse? {
        if (!force) {
            CACHE_FILE.fread(context = context)?.let {
                try {
                    return Json.decodeFromString(PushCompanyResponse.serializer(), it)
                } catch (e: Exception) {
                    Log.w(TAG, "getCatchSync() cache error: $e")
                }
            }
        }
        return try {
            "${SERVER_URL}pushcompany.php".getRequestExpectedObject(PushCompanyResponse.serializer()).also {
                CACHE_FILE.fwrite(Json.encodeToString(PushCompanyResponse.serializer(), it), context = context)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getCatchSync() server error: $e")
            null
        }
    }

    /**
     * Drops the cached campaign, so that the next getCatchSync asks the server.
     */
    fun invalidateDisc() {
        CACHE_FILE.fdel(MyApp.self)
    }

    /**
     * Fetches the campaign anew off the main thread and sets the alarm of its first item, then
     * calls back on the main thread.
     */
    fun onButtonClick(activity: ComponentActivity, callback: () -> Unit) {
        thread {
            getCatchSync(true, activity)
            PushReceiver().scheduleNext(activity, null, 0)
            activity.runOnUiThread(callback)
        }
    }
}
