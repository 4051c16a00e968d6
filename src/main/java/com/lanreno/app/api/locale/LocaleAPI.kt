package com.lanreno.app.api.locale

import android.app.Activity
import android.util.Log
import com.lanreno.app.SERVER_URL
import com.lanreno.app.fread
import com.lanreno.app.fwrite
import com.lanreno.app.getRequestExpectedObject
import kotlinx.serialization.json.Json
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Texts the server gives by key, for the device's language; a null value means the caller's own
 * string resource.
 */
object LocaleAPI {
    const val TAG = "CameraAR-locale"
    const val CACHE_FILE = "locale/locale.json"

    @Volatile
    private var values: Map<String, String> = emptyMap()

    fun value(key: String): String? = values[key]

    /**
     * Fetches the items from the server and caches them in the app's files; when the server can't be
     * reached the cache is used, else nothing. Then calls back on the main thread.
     */
    fun updateCacheIfNeed(activity: Activity, callback: () -> Unit) {
        thread {
            val lang = Locale.getDefault().language
            val response = try {
                "${SERVER_URL}locale.php?os=android&lang=$lang".getRequestExpectedObject(LocaleResponse.serializer()).also {
                    CACHE_FILE.fwrite(Json.encodeToString(LocaleResponse.serializer(), it), context = activity)
                }
            } catch (e: Exception) {
                Log.w(TAG, "updateCacheIfNeed() server error: $e, reading the cache")
                CACHE_FILE.fread(context = activity)?.let {
                    try { Json.decodeFromString(LocaleResponse.serializer(), it) } catch (e: Exception) { null }
                }
            }
            // Items of another OS are skipped; of one key, the item in the device's language wins.
            response?.items?.let { items ->
                values = items.filter { it.key != null && it.value != null && (it.os == null || it.os == "android") }
                    .sortedBy { it.lang == lang }
                    .associate { it.key!! to it.value!! }
            }
            activity.runOnUiThread(callback)
        }
    }
}
