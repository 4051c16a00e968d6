package com.lanreno.app.cameraeasyar2

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import cn.garretix.StandInCamera
import cn.garretix.sdk.VideoAlbumRenderer
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtonsRenderer
import com.lanreno.app.cameraeasyar2.effect.EffectRenderer
import com.lanreno.app.cameraeasyar2.videoplayer.ARVideo2
import com.lanreno.app.cameraeasyar2.videoplayer.MediaPlayerImpl
import com.lanreno.app.cameraeasyar2.videoplayer.VideoPlayer
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** What the camera plays on the markers of album 60 (video with effect and button, masked video, album page). */
@RunWith(RobolectricTestRunner::class)
class MarkerContentTest {
    private val driver = AppDriver()

    @After
    fun clearCamera() = StandInCamera.clear()

    /** A later enter with album 60 stored as an order: the camera comes up and sets up its markers' renderers. */
    private fun startCamera(): List<VideoRenderer> {
        useServer()
        val app = MyApp.self!!
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        File("stubs/host/server-data/albums/28/demo-school/id0000000060_0d4").copyRecursively(File(app.filesDir, "orders/id0000000060"))
        val camera = driver.start() as CameraActivity
        return waitFor { driver.glFrame(); camera.arController.videoRenderers?.takeIf { it.size == 6 }?.toList() }
    }

    private fun VideoRenderer.mediaPlayer(): MediaPlayer? =
        (video as? ARVideo2)?.let { (VideoPlayer.get(it.id)?.player as? MediaPlayerImpl)?.player }

    @Test
    fun aMarkersVideoAndItsEffectPlayInViewOneMarkerAtATimeAndStopWhenLost() {
        val renderers = startCamera()
        val video = renderers.first { it.javaClass == VideoRenderer::class.java }
        val effect = renderers.filterIsInstance<EffectRenderer>().single()
        val masked = renderers.filterIsInstance<VideoMaskedRenderer>().single()

        StandInCamera.showTarget("marker-video.png")
        val players = waitFor { driver.glFrame(); listOf(video, effect).map { it.mediaPlayer() }.takeIf { p -> p.all { it?.isPlaying == true } } }
        // The effect plays on a player of its own, on the background the server's config gives it (white).
        assertNotSame(players[0], players[1])
        assertEquals(1, effect.bg)

        // Another marker coming into the ray pauses this one's videos.
        StandInCamera.showTarget("marker-mask.png")
        val maskedPlayer = waitFor { driver.glFrame(); masked.mediaPlayer()?.takeIf { it.isPlaying } }
        waitFor { driver.glFrame(); players.takeIf { p -> p.all { shadowOf(it).state == ShadowMediaPlayer.State.PAUSED } } }

        StandInCamera.hideTarget("marker-video.png")
        StandInCamera.hideTarget("marker-mask.png")
        waitFor { driver.glFrame(); (players + maskedPlayer).takeIf { p -> p.all { shadowOf(it!!).state == ShadowMediaPlayer.State.END } } }
    }

    @Test
    fun aPlayedVideoGivenAFileItCantReadNoLongerStartsItsPlayer() {
        val video = VideoPlayer.get("unreadable", MyApp.self!!, VideoPlayer.TYPE_MEDIA_PLAYER).setUrl("/videos/a.mp4").play()
        val player = (video.player as MediaPlayerImpl).player!!
        // a start, pause or seek out of its state throws, as on a device
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        ShadowMediaPlayer.addException(DataSource.toDataSource("/videos/gone.mp4"), IOException("unreadable"))
        video.setUrl("/videos/gone.mp4").play().pause().seekTo(0)
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).state)
        video.release()
    }

    @Test
    fun maskedVideosLoadTheirMasksAndAnAlbumPagePlaysTheVideoInTheRay() {
        val renderers = startCamera()
        val page = renderers.filterIsInstance<VideoAlbumRenderer>()
        // mask.png is 64 x 32.
        (page + renderers.filterIsInstance<VideoMaskedRenderer>()).forEach { assertArrayEquals(floatArrayOf(64f, 32f), it.maskSize, 0f) }

        // page.json puts its first video over the page's middle, where the ray hits, and its second in a corner.
        StandInCamera.showTarget("marker-page.png")
        waitFor { driver.glFrame(); page[0].mediaPlayer()?.takeIf { it.isPlaying } }
        assertFalse(page[1].mediaPlayer()!!.isPlaying)
    }

    @Test
    fun aTapOnAMarkersButtonOpensItsLink() {
        val buttons = startCamera().filterIsInstance<MarkerButtonsRenderer>().single()
        val camera = driver.current as CameraActivity
        StandInCamera.showTarget("marker-video.png")
        waitFor { driver.glFrame(); buttons.fadeFlag.takeIf { it == true } }
        shadowOf(Looper.getMainLooper()).idle()

        // The button sits in the marker's middle, which the camera sees in the middle of the screen.
        val gl = camera.glView!!
        val t = SystemClock.uptimeMillis()
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, gl.width / 2f, gl.height / 2f, 0))
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, gl.width / 2f, gl.height / 2f, 0))
        val started = waitFor { shadowOf(camera).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to "https://studio28.example/", started.action to started.dataString)
    }
}
