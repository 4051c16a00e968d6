/*
 * Posts a notification that shows a text and opens a link through an ACTION_VIEW intent when
 * tapped. fire picks a context, has createChannel register the high-importance channel, builds a
 * PendingIntent and a NotificationCompat builder on that channel, and posts the result. Before
 * Oreo there are no channels, so priority and sound go on the builder instead.
 */
package com.lanreno.app.api.pushcompany

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lanreno.app.MyApp
import com.lanreno.app.R

class NotificationUtility {
    companion object {
        /**
         * Android keeps the first importance, sound and light settings for a channel id, so
         * calling this before every post only creates the channel once and later changes here have
         * no effect on devices that already have it.
         */
        private fun createChannel(context: Context?) {
            // Channels exist only from Oreo on; older versions get these settings from the builder
            // in fire.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            if (context == null) return
            val notificationManager =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Must match the channel id passed to NotificationCompat.Builder in fire, or the
            // notification is posted to a channel that was never created.
            val channelId = "com.lanreno.app.api.pushcompany"
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(/* usage= */ AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(/* contentType= */ AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                /* id= */ channelId,
                /* name= */ "miscellaneous",
                /* importance= */ NotificationManager.IMPORTANCE_HIGH
            )
            with(channel) {
                enableVibration(/* vibration= */ true)
                setShowBadge(/* showBadge= */ true)
                enableLights(/* lights= */ true)
                setSound(/* sound= */ defaultSoundUri, /* audioAttributes= */ audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            /* add the channel */
            notificationManager.createNotificationChannel(/* channel= */ channel)
        }

        /**
         * Returns silently when both the given context and the application context are null; on
         * Android 12 and later the PendingIntent must carry FLAG_IMMUTABLE or FLAG_MUTABLE.
         */
        fun fire(context: Context?, text: String, link: String) {
            /* fall back to the application context */
            var tContext = context ?: MyApp.self?.applicationContext ?: return

            /* create channel */
            createChannel(tContext)

            /* create notification manager object */
            val notificationManager = tContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            /* create pending intent */
            val pendingIntent = PendingIntent.getActivity(
                /* context= */ tContext,
                /* requestCode= */ 0,
                /* intent= */ Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                /* flags= */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            /* build the notification object */
            val notificationBuilder =
                NotificationCompat.Builder(
                    /* context= */ tContext,
                    /* channelId= */ "com.lanreno.app.api.pushcompany",
                )
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

            /* only for versions lower than Oreo, setPriority() and setSound() still work */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The builder changes itself in place, so the returned builder needs no
                // reassignment.
                notificationBuilder
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }

            // The fixed id 100 makes each call replace the notification already shown.
            notificationManager.notify(/* id= */ 100, /* notification= */ notificationBuilder.build())
        }
    }
}
