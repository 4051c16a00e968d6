package com.lanreno.app.api.pushcompany

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.lanreno.app.countMatches
import com.lanreno.app.fappend
import com.lanreno.app.fread
import com.lanreno.app.getFormattedForDeviceId
import java.util.Calendar
import java.util.Date

/** Shows the scheduled push notifications one after another.
 * Every delivered notification is recorded as <message date="...">text</message> in
 * DISC_DIR/progress.txt, and the next push item is scheduled with the AlarmManager.
 * After a reboot the schedule is resumed from the number of recorded messages. */
class PushReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "CameraAR-pr"
    }

    override fun onReceive(context: Context?, intent: Intent?) :Unit {
        Log.w(TAG,
                "PushReceiver.onReceive ${intent?.getStringExtra("text")} context: $context")
        val ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"
        if(intent?.action == ACTION_BOOT_COMPLETED) {
            /// Alarms are lost on reboot, so resume from the recorded progress.
            val wholeprogress = "${PushCompanyAPI.DISC_DIR}/progress.txt".fread(context = context)
                ?: return
            /// Number of messages already delivered.
            val delivered = wholeprogress.countMatches("<message")
            val XMLtext = PushCompanyAPI.getCatchSync(false, context)
            val pushitems = XMLtext?.items ?: return
            if(delivered < 0 || delivered >= pushitems.size) return
            /// Schedule next alarm
            scheduleNext(context, intent, delivered)
            return
        }
        /// Alarm received - show a notificaton
        val text = intent?.getStringExtra("text") ?: return
        val link = intent?.getStringExtra("link") ?: return
        NotificationUtility.fire(context = context, text = text, link = link)
        "${PushCompanyAPI.DISC_DIR}/progress.txt".fappend(
            content = "<message date=\"${Date().getFormattedForDeviceId()}\"> $text</message>\n",
            context = context
        )
        /// Schedule next alarm
        scheduleNext(context, intent)
    }

    fun scheduleNext(context: Context?, intent: Intent?, index: Int): Unit {
        /// again get PushItems
        val XMLtext = PushCompanyAPI.getCatchSync(false, context)
        val pushitems = XMLtext?.items ?: return
        // Both callers keep index within 0..size-1; index 0 (the first alarm, or after a reboot)
        // waits its own delay from now.
        val nextitem = pushitems[index]
        val nextdelay = nextitem.delay?.toLong() ?: return
        val previousdelay = if(index == 0) 0L else pushitems[index-1].delay?.toLong() ?: return
        // Delays are offsets in milliseconds, so the wait is the gap to the previous item; delays
        // 60000 and 180000 give an alarm 120000 ms from now.
        val duration = nextdelay-previousdelay
        /// Set the alarm here.
        val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis()+duration }
        val nextintent = Intent(
            context,
            PushReceiver::class.java
        ).apply {
            putExtra("text", nextitem.text)
            putExtra("link", nextitem.link)
        }
        // Every schedule uses request code 0 with FLAG_UPDATE_CURRENT, so it reuses one
        // PendingIntent and only one alarm with the latest extras is pending.
        val nextpendingIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            nextintent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val api = android.os.Build.VERSION.SDK_INT
        // setExact exists from KITKAT on; on older releases no alarm is set.
        if(api >= android.os.Build.VERSION_CODES.KITKAT) {
            (context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.setExact(AlarmManager.RTC_WAKEUP, calendar.time.time, nextpendingIntent)
        }
    }

    fun scheduleNext(context: Context?, intent: Intent?): Unit {
        val text = intent?.getStringExtra("text")
        val XMLtext = PushCompanyAPI.getCatchSync(false, context)
        val pushitems = XMLtext?.items ?: return
        // The delivered item is found by its text, so with duplicate texts the first match wins.
        val index = pushitems.indexOfFirst {
            it.text == text
        }
        /// Schedule the item following the one just delivered, if there is one.
        if(index < 0 || index >= pushitems.size-1) return
        scheduleNext(context, intent, index+1)
    }
}
