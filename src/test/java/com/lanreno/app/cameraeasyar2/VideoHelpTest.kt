package com.lanreno.app.cameraeasyar2

import android.view.View
import cn.garretix.StandInCamera
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.liveVideoHelp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.cameraeasyar2.visitka.VisitkaRenderer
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

    @Test
    fun theHelpShowsAfterFiveSecondsOfPlayedContentAndNotAgainOnceClosed() {
        useServer()
        val app = MyApp.self!!
        skipOnboarding()
        File("stubs/host/server-data/albums/28/demo-school/id0000000080_195").copyRecursively(File(app.filesDir, "orders/id0000000080"))
        liveVideoHelp()
        val camera = driver.start() as CameraActivity
        waitFor { driver.glFrame(); camera.arController.videoRenderers.firstOrNull { it is VisitkaRenderer } }
        val help = (camera.supportFragmentManager.findFragmentByTag(VideoHelp.TAG) as VideoHelp).requireView()
        assertEquals(View.GONE, help.visibility)

        // the business card's buttons are drawn on it while it is in view (a video draws nothing here)
        StandInCamera.showTarget("card.jpg")
        var frames = 0
        waitFor { driver.glFrame(); frames++; help.takeIf { it.visibility == View.VISIBLE } }
        // 5000 ms of frames at 16 ms each
        assertTrue("shown after $frames frames", frames > 5000 / 16)

        help.findViewById<View>(R.id.videoHelpCloseButton).performClick()
        waitFor { help.takeIf { it.visibility == View.GONE } }
        assertTrue(VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag)
    }
}
