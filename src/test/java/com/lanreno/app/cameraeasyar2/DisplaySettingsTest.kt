package com.lanreno.app.cameraeasyar2

import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.garretix.CameraDevice
import cn.garretix.sdk23.GarreTixController
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_SHOW_SETTINGS
import com.lanreno.app.logger.Logger
import com.lanreno.app.postValue
import com.lanreno.app.skipOnboarding
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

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
        return waitFor { camera.supportFragmentManager.findFragmentByTag(DisplaySettings.TAG) as? DisplaySettings }
    }

    /** The size the engine's camera was opened with, once the screen's controller has initialized it. */
    private fun cameraSize(camera: CameraActivity) = waitFor {
        val controller = runCatching { camera.arController }.getOrNull() ?: return@waitFor null
        (GarreTixController::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(controller) as? CameraDevice)
            ?.size()?.data?.toList()
    }

    @Test
    fun theCameraSizeChosenInTheSettingsIsTheOneTheCameraOpensWithNext() {
        val camera = startCamera()
        assertEquals(listOf(1280, 720), cameraSize(camera))

        val settings = openSettings(camera).requireView()
        settings.findViewById<View>(R.id.settingsCam1080chbx).performClick()
        settings.findViewById<View>(R.id.closeSettingsButton).performClick()
        waitFor { settings.takeIf { it.visibility == View.GONE } }

        assertEquals(listOf(1920, 1080), cameraSize(driver.start() as CameraActivity))
    }

    @Test
    fun logRecordingWaitsForTheRightAnswerToItsQuestion() {
        val settings = openSettings(startCamera())
        val view = settings.requireView()
        val q = view.findViewById<TextView>(R.id.questionLabel).text.map { it - '0' }
        val answer = view.findViewById<EditText>(R.id.answerEditText)

        answer.setText("${q[0] * q[5] - q[4] + 1}")
        view.findViewById<View>(R.id.settingsLogChbx).performClick()
        assertEquals(0, Logger.loadRecordingState())
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() }.isShowing)
        assertFalse(settings.checkAnswer())

        answer.setText("${q[0] * q[5] - q[4]}")
        assertTrue(settings.checkAnswer())
    }
}
