package com.lanreno.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.lanreno.app.cameraeasyar2.CameraActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Play's library keeps the first application's context for the process (one application on a device); a
// sandbox of its own, by this config, gives it this test's application, not an earlier test's.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.play.core.splitinstall"])
class ModuleActivityTest {
    /** Play's install states reach the listener that the app registered, and so the screen up (the camera's). */
    @Test
    fun moduleInstallErrorThatPlayReportsShowsItsAlertAndSuccessShowsNone() {
        useServer()
        skipOnboarding()
        assertTrue(AppDriver().start() is CameraActivity)
        // A state update as Play's library receives it: the broadcast its listener registry registers for
        fun playReports(status: Int, errorCode: Int) = MyApp.self!!.sendBroadcast(
            Intent("com.google.android.play.core.splitinstall.receiver.SplitInstallUpdateIntentService").putExtra("session_state", Bundle().apply {
                putInt("session_id", 1)
                putInt("status", status)
                putInt("error_code", errorCode)
                putStringArrayList("module_names", arrayListOf("gallery"))
            })).also { idleMain() }
        playReports(SplitInstallSessionStatus.INSTALLED, SplitInstallErrorCode.NO_ERROR)
        assertNull(ShadowDialog.getLatestDialog())
        playReports(SplitInstallSessionStatus.FAILED, SplitInstallErrorCode.NETWORK_ERROR)
        val message = shadowOf(waitFor { ShadowDialog.getLatestDialog() } as AlertDialog).message.toString()
        assertTrue(message, message.contains("Status: FAILED") && message.contains("errorCode: NETWORK_ERROR"))
        ShadowDialog.getLatestDialog().dismiss() // frees the alert's id (AlertController's ids are app-wide) for later tests
        idleMain()
    }
}
