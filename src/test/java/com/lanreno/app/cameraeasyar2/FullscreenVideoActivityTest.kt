/*
 * Opens the fullscreen player with a path, a start position of 1500 ms and a 9 by 16 size. It
 * checks that the video view receives the path and, once its player is prepared, that the player
 * is asked to seek to that position.
 */
package com.lanreno.app.cameraeasyar2

import android.content.Intent
import android.media.MediaPlayer
import android.widget.VideoView
import com.lanreno.app.KEY_PATH
import com.lanreno.app.KEY_POSITION
import com.lanreno.app.KEY_SIZE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FullscreenVideoActivityTest {
    @Test
    fun playsThePathFromTheGivenPosition() {
        val path = "/sdcard/DCIM/video_1.mp4"
        val intent = Intent().putExtra(KEY_PATH, path).putExtra(KEY_POSITION, 1500).putExtra(KEY_SIZE, floatArrayOf(9f, 16f))
        val activity = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        assertEquals(path, video.videoURIString)
        // Right after setup, the view is already told to start.
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // the video view's player, prepared (its controller then follows it on each frame; frames come only as the clock moves)
        ShadowChoreographer.setPaused(true)
        // The shadow player needs media info for the path before prepare: 4000 ms long and
        // prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(4000, 0))
        val player = MediaPlayer().apply { setDataSource(path); prepare() }
        // Calls the view's listener by hand with a prepared player, as the view would on
        // preparation.
        video.onPreparedListener.onPrepared(player)
        // The pending seek equals the KEY_POSITION extra passed in the intent.
        assertEquals(1500, shadowOf(player).pendingSeek)
    }
}
