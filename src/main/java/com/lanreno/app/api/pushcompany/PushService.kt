/*
 * Shows a notification built from the work intent's "text" and "link" extras, then appends a dated
 * <message> record for it to progress.txt under PushCompanyAPI.DISC_DIR. Unlike PushReceiver, it
 * schedules no further alarm.
 */
package com.lanreno.app.api.pushcompany

import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.lanreno.app.fappend
import com.lanreno.app.getFormattedForDeviceId
import java.util.Date

class PushService : JobIntentService() {

    override fun onHandleWork(intent: Intent): Unit {
        Log.w(PushReceiver.TAG, "PushService.onHandleWork ${intent.getStringExtra("text")}")
        // Missing extras become empty strings, so a notification and a record are still written,
        // whereas PushReceiver returns early.
        val text = intent.getStringExtra("text") ?: ""
        val link = intent.getStringExtra("link") ?: ""
        NotificationUtility.fire(context = applicationContext, text = text, link = link)
        "${PushCompanyAPI.DISC_DIR}/progress.txt".fappend(
            content = "<message date=\"${Date().getFormattedForDeviceId()}\"> $text</message>\n")
    }

    companion object {
        const val CHANNEL_ID = "com.lanreno.app.api.pushcompany"
        const val CHANNEL_NAME = "miscellaneous"
    }
}
