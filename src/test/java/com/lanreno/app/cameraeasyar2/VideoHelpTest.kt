package com.lanreno.app.cameraeasyar2

import android.view.View
import cn.garretix.StandInCamera
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.liveVideoHelp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.cameraeasyar2.videoplayer.VideoPlayer
import com.lanreno.app.skipOnboarding
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoHelpTest {
    private val driver = AppDriver()

    @After
    fun clearCamera() {
        StandInCamera.clear()
        VideoHelpTimeCollector.die()
        ShadowChoreographer.setPaused(false)
    }

    /**
     * Starts the camera with album (its folder on the server) stored as an order, holds marker in
     * view once its renderer is loaded and draws frames until the video help shows: after 5000 ms
     * of frames (16 ms each) in which the marker's content was drawn.
     */
    private fun helpAfterFramesOf(album: String, marker: String): View {
        useServer()
        val app = MyApp.self!!
        skipOnboarding()
        File("stubs/host/server-data/albums/28/demo-school/$album").copyRecursively(File(app.filesDir, "orders/${album.substringBefore('_')}"))
        liveVideoHelp()
        val camera = driver.start() as CameraActivity
        waitFor { driver.glFrame(); camera.arController.videoRenderers.firstOrNull { it.markerName?.endsWith(marker.replace(".", "")) == true } }
        val help = (camera.supportFragmentManager.findFragmentByTag(VideoHelp.TAG) as VideoHelp).requireView()
        assertEquals(View.GONE, help.visibility)

        StandInCamera.showTarget(marker)
        var frames = 0
        waitFor { driver.glFrame(); frames++; help.takeIf { it.visibility == View.VISIBLE } }
        assertTrue("shown after $frames frames", frames > 5000 / 16)
        return help
    }

    @Test
    fun theHelpShowsAfterFiveSecondsOfPlayedContentAndNotAgainOnceClosed() {
        // the business card's buttons are drawn on it while it is in view
        val help = helpAfterFramesOf("id0000000080_195", "card.jpg")

        help.findViewById<View>(R.id.videoHelpCloseButton).performClick()
        waitFor { help.takeIf { it.visibility == View.GONE } }
        assertTrue(VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag)
    }

    @Test
    fun theHelpShowsAfterAVideoMarkersFrames() {
        // a video is drawn once its player has put a frame into the video's texture
        helpAfterFramesOf("id0000000042_c38", "marker1.jpg")
        assertTrue(VideoPlayer.instances.values.any { it.isTextureAvailable })
    }
}
