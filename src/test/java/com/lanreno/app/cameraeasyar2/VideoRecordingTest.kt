/*
 * Drives one full recording on the camera screen. The record control's first click starts
 * recording, and the test draws GL frames until the recording view reports that its muxer has
 * started. The second click stops recording and launches the preview screen. The test then checks
 * that the preview's "file" extra names a non-empty MP4 and that the control is no longer
 * selected.
 */
package com.lanreno.app.cameraeasyar2

import android.content.Context
import android.view.View
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.R
import com.lanreno.app.cameraeasyar2.mediarecorder.GLViewForVideoRecording
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoRecordingTest {
    private val driver = AppDriver()

    /**
     * Each screen the driver started is paused, stopped and destroyed, so this test's camera
     * screen does not keep running into the next test.
     */
    @After
    fun closeScreens() = driver.stack.forEach { it.pause().stop().destroy() }

    /** The record control starts the recording (encoder, microphone, muxer) and stops it; its MP4 goes to the preview. */
    @Test
    fun aRecordingStartedAndStoppedOnTheCameraScreenOpensThePreviewOfItsMp4() {
        useServer()
        // With the first enter stored as complete, the start skips the onboarding pages, and the
        // driver settles on the camera screen.
        MyApp.self!!.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        driver.start()
        val camera = waitFor { driver.settle() as? CameraActivity }
        val recorder = camera.glView as GLViewForVideoRecording
        val record = camera.findViewById<View>(R.id.snapshot_bt)

        record.performClick()
        // Recording only moves on while frames are drawn. The takeIf turns a false muxerStarted
        // into null, so waitFor keeps drawing until it is true.
        waitFor { driver.glFrame(); recorder.muxerStarted.takeIf { it } }
        assertTrue(record.isSelected)
        record.performClick()
        // Stopping ends on an activity start, which may come a few frames later, so frames are
        // drawn until one is recorded.
        val preview = waitFor { driver.glFrame(); shadowOf(camera).nextStartedActivity }

        assertEquals(PreviewVideoActivity::class.java.name, preview.component!!.className)
        val video = File(preview.getStringExtra("file")!!)
        assertTrue(video.name.endsWith(".mp4") && video.length() > 0)
        assertFalse(record.isSelected)
    }
}
