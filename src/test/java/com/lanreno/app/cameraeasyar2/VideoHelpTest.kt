package com.lanreno.app.cameraeasyar2

import android.content.Context
import android.view.View
import cn.garretix.StandInCamera
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelp
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoHelpTest {
    private val driver = AppDriver()

    @After
    fun closeScreens() {
        StandInCamera.clear()
        driver.stack.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun theHelpShowsAfterFiveSecondsOfPlayedContentAndNotAgainOnceClosed() {
        useServer()
        val app = MyApp.self!!
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        File("stubs/host/server-data/albums/28/demo-school/id0000000042_c38").copyRecursively(File(app.filesDir, "orders/id0000000042"))
        // the collector's state is the process's: a new one
        VideoHelpTimeCollector.apply { reset(); isDied = false; _isDieForever = false }
        val camera = driver.start() as CameraActivity
        waitFor { StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("marker1jpg") } }
        val help = (camera.supportFragmentManager.findFragmentByTag(VideoHelp.TAG) as VideoHelp).requireView()
        assertEquals(View.GONE, help.visibility)

        StandInCamera.showTarget("marker1.jpg")
        var frames = 0
        waitFor(30_000) { driver.glFrame(); frames++; help.takeIf { it.visibility == View.VISIBLE } }
        // 5000 ms of frames at 16 ms each
        assertTrue("shown after $frames frames", frames > 5000 / 16)

        help.findViewById<View>(R.id.videoHelpCloseButton).performClick()
        waitFor { help.takeIf { it.visibility == View.GONE } }
        assertTrue(VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag)
    }
}
