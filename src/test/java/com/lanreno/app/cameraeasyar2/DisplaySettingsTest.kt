/*
 * Drives the camera screen's settings panel, which is opened through SIGNAL_SHOW_SETTINGS and
 * found by its fragment tag. One test checks that a camera size ticked there is the size the
 * engine's camera opens with at the next start, read from the controller's private camera field.
 * The other checks log recording: a quiz guards the tick, recorded lines land in Logger.fileName,
 * export shares that file through FileProvider, and unticking ends the recording and its logcat
 * process.
 */
package com.lanreno.app.cameraeasyar2

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import cn.garretix.CameraDevice
import cn.garretix.sdk23.GarreTixController
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_SHOW_SETTINGS
import com.lanreno.app.getRootDirectory
import com.lanreno.app.logger.Logger
import com.lanreno.app.postValue
import com.lanreno.app.skipOnboarding
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisplaySettingsTest {
    private val driver = AppDriver()

    @After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
    }

    private fun startCamera(): CameraActivity {
        useServer()
        skipOnboarding()
        return driver.start() as CameraActivity
    }

    private fun openSettings(camera: CameraActivity): DisplaySettings {
        SIGNAL_SHOW_SETTINGS.postValue()
        // Polls, idling the main looper, until the fragment manager holds the settings fragment.
        return waitFor { camera.supportFragmentManager.findFragmentByTag(DisplaySettings.TAG) as? DisplaySettings }
    }

    /** The size the engine's camera was opened with, once the screen's controller has initialized it. */
    private fun cameraSize(camera: CameraActivity) = waitFor {
        // Reading arController can throw before the screen has set it up; the failure becomes
        // null, so waitFor tries again.
        val controller = runCatching { camera.arController }.getOrNull() ?: return@waitFor null
        (GarreTixController::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(controller) as? CameraDevice)
            ?.size()?.data?.toList()
    }

    @Test
    fun theCameraSizeChosenInTheSettingsIsTheOneTheCameraOpensWithNext() {
        val camera = startCamera()
        // The size the camera opens with before any choice.
        assertEquals(listOf(1280, 720), cameraSize(camera))

        val settings = openSettings(camera).requireView()
        settings.findViewById<View>(R.id.settingsCam1080chbx).performClick()
        settings.findViewById<View>(R.id.closeSettingsButton).performClick()
        // Waits until the close click has hidden the panel before the camera screen is started
        // again.
        waitFor { settings.takeIf { it.visibility == View.GONE } }

        assertEquals(listOf(1920, 1080), cameraSize(driver.start() as CameraActivity))
    }

    @Test
    fun logRecordingWaitsForTheRightAnswerThenRecordsTheLogThatExportShares() {
        val camera = startCamera()
        val settings = openSettings(camera)
        val view = settings.requireView()
        // Each character of the question label becomes its value minus '0', so a digit gives 0 to
        // 9. The right answer is q[0] * q[5] - q[4]: with 3, 4 and 5 at indexes 0, 4 and 5, that
        // is 3 * 5 - 4 = 11.
        val q = view.findViewById<TextView>(R.id.questionLabel).text.map { it - '0' }
        val answer = view.findViewById<EditText>(R.id.answerEditText)

        // One more than the right answer, so the tick is refused: the recording state stays 0 and
        // an alert shows.
        answer.setText("${q[0] * q[5] - q[4] + 1}")
        view.findViewById<View>(R.id.settingsLogChbx).performClick()
        assertEquals(0, Logger.loadRecordingState())
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() }.isShowing)
        assertFalse(settings.checkAnswer())

        answer.setText("${q[0] * q[5] - q[4]}")
        assertTrue(settings.checkAnswer())

        // With the right answer, a tick records the app's log (the host's logcat: stubs/host/bin): a
        // line the app logs while it records ends up in the file that export shares
        val logBox = view.findViewById<CheckBox>(R.id.settingsLogChbx)
        logBox.isChecked = false // the tick that the wrong answer refused
        logBox.performClick()
        assertEquals(1, Logger.loadRecordingState())
        // nanoTime makes the line unique, so a line logged by an earlier test cannot satisfy the
        // check on the file.
        val line = "a line the app logs while recording ${System.nanoTime()}"
        val file = File(getRootDirectory(""), Logger.fileName)
        var loggedAt = 0L
        waitFor {
            // logged again until it shows: the recording's reader starts on its own thread
            if (System.currentTimeMillis() - loggedAt > 200) Log.w(DisplaySettings.TAG, line).also { loggedAt = System.currentTimeMillis() }
            file.takeIf { it.exists() && it.readText().contains(line) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the labels' refresh
        val exportLabel = view.findViewById<TextView>(R.id.exportLogButtonLabel).text.toString()
        assertTrue(exportLabel, exportLabel.startsWith("export log ("))
        // The label must not read 0 B, so the exported file has content.
        assertNotEquals("export log (0 B)", exportLabel)

        // FileProvider keeps the files dirs of the run's first app (its statics outlive a test): dropped
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        view.findViewById<View>(R.id.exportLogButton).performClick()
        // Export starts a chooser; the send intent is carried in its EXTRA_INTENT.
        val chooser = waitFor { shadowOf(camera).nextStartedActivity }
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Logger.fileName, uri.lastPathSegment)
        // Reads the shared URI back through the content resolver, so the file the provider serves
        // is the recorded one holding the line.
        assertTrue(camera.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }.contains(line))

        // Unticked, the recording ends (at the next line logged) and its logcat process with it
        val logcat = Logger.logcat!!
        logBox.performClick()
        // "stop" is logged again every 200 ms until the state is 0 and the process reference is
        // cleared.
        waitFor {
            if (System.currentTimeMillis() - loggedAt > 200) Log.w(DisplaySettings.TAG, "stop").also { loggedAt = System.currentTimeMillis() }
            Logger.loadRecordingState().takeIf { it == 0 && Logger.logcat == null }
        }
        // The kept process must have exited, not only been dropped from Logger.
        assertFalse(logcat.isAlive)
    }
}
