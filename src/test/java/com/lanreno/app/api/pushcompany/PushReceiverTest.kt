/*
 * Checks the push campaign's alarms. Fetching the campaign schedules its first message, and firing
 * that alarm posts the notification and schedules the next one. A boot broadcast schedules from
 * the content of the progress file. Each expected wait is compared after nextAlarm rounds it to
 * whole seconds.
 */
package com.lanreno.app.api.pushcompany

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import com.lanreno.app.fwrite
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The next alarm's wait from now (ms) and the text it will show. */
    private fun nextAlarm() = alarms.nextScheduledAlarm!!.let {
        (it.triggerAtTime - System.currentTimeMillis() + 500) / 1000 * 1000 to shadowOf(it.operation).savedIntent.getStringExtra("text")
    }

    @Test
    fun fetchedCampaignSchedulesItsFirstAlarmWhichPostsTheNotificationAndSchedulesTheNext() {
        useServer()
        var fetched: Boolean? = null
        PushCompanyAPI.onButtonClick(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) { fetched = true }
        waitFor { fetched }
        // Only peeked, so the alarm stays queued for nextAlarm, which takes it off; the later
        // nextAlarm then reads the alarm that firing schedules.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // nextAlarm rounds to the nearest second: a trigger 3_599_987 ms away gives (3_599_987 +
        // 500) / 1000 * 1000 = 3_600_000, one hour.
        assertEquals(3_600_000L to "Your album is waiting: scan its QR code", nextAlarm())

        alarm.operation!!.send()
        // Delivers the broadcast that send queued, so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your album is waiting: scan its QR code", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("https://app-domain.example", shadowOf(notification.contentIntent!!).savedIntent.dataString)
        // Android 12+ refuses a PendingIntent without a mutability flag.
        assertTrue(shadowOf(alarm.operation).isImmutable && shadowOf(notification.contentIntent).isImmutable)
        // The second message is expected 172_800_000 − 3_600_000 ms from now, the same wait that
        // boot rescheduling gives from a progress file holding the first message.
        assertEquals(172_800_000L - 3_600_000L to "New effects are ready to try", nextAlarm())
    }

    @Test
    fun bootCompletedReschedulesFromTheProgressFile() {
        useServer()
        "${PushCompanyAPI.DISC_DIR}/progress.txt".fwrite("<message date=\"1\"> Your album is waiting: scan its QR code</message>\n", context = app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(172_800_000L - 3_600_000L to "New effects are ready to try", nextAlarm())
    }

    @Test
    fun bootCompletedBeforeAnyMessageSchedulesTheFirst() {
        useServer()
        "${PushCompanyAPI.DISC_DIR}/progress.txt".fwrite("\n", context = app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3_600_000L to "Your album is waiting: scan its QR code", nextAlarm())
    }
}
