/*
 * Covers the camera screen's trial and full-version prompts. One test loads a stored order and
 * checks that it brings no trial panel. It then scans a QR whose activation comes back as a trial
 * and checks that the panel's contact button starts a mailto intent. The other test runs as an
 * instant app, where the record button brings up the install prompt. There, a long press on its
 * picture opens settings, and its install button opens the store link and closes the prompt.
 */
package com.lanreno.app.cameraeasyar2

import android.view.View
import cn.garretix.StandInCamera
import com.lanreno.app.AppDriver
import com.lanreno.app.EMULATE_INSTANT_APP
import com.lanreno.app.MyApp
import com.lanreno.app.cameraeasyar2.demoperiod.DemoPeriod1Fragment
import com.lanreno.app.cameraeasyar2.fullversion.InstallFullVersionFragment
import com.lanreno.app.skipOnboarding
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrialAndFullVersionTest {
    private val driver = AppDriver()

    @After
    fun leaveInstantAppAndCloseDialogs() {
        EMULATE_INSTANT_APP = 0
        StandInCamera.clear()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
    }

    private fun startCamera(): CameraActivity {
        useServer()
        skipOnboarding()
        return driver.start() as CameraActivity
    }

    /** Album 44 is in its trial period: the server answers its activation with success and DEMO_MESS_ID. */
    @Test
    fun aDemoActivationShowsTheTrialPanelWhoseContactButtonMailsTheProvider() {
        // Copied before the start, so the camera loads it as a stored order.
        File("stubs/host/server-data/albums/28/demo-school/id0000000080_195").copyRecursively(File(MyApp.self!!.filesDir, "orders/id0000000080"))
        val camera = startCamera()
        // a stored order out of its trial brings no trial panel
        waitFor { driver.glFrame(); camera.arController.videoRenderers.firstOrNull() }
        assertNull(camera.supportFragmentManager.findFragmentByTag(DemoPeriod1Fragment.NAME))

        StandInCamera.setQRText("https://app-domain.example?cloud=0&qr=28/demo-school/id0000000044_090")
        val trial = waitFor { driver.glFrame(); camera.supportFragmentManager.findFragmentByTag(DemoPeriod1Fragment.NAME) }
        StandInCamera.setQRText(null)

        trial.requireView().findViewById<View>(R.id.contactToYourProviderButton).performClick()
        // the e-mail of the album's company (28), from the server
        assertEquals("mailto:studio28@example.com", waitFor { shadowOf(camera).nextStartedActivity }.dataString)
    }

    @Test
    fun theLockedRecordButtonOfAnInstantAppOffersTheFullVersionWhoseInstallButtonOpensTheStore() {
        // Set back to 0 after the test, so later tests do not run with it.
        EMULATE_INSTANT_APP = 2
        val camera = startCamera()
        camera.findViewById<View>(R.id.snapshot_bt).performClick()
        val prompt = waitFor { camera.supportFragmentManager.findFragmentByTag(InstallFullVersionFragment.TAG) as? InstallFullVersionFragment }

        // a long press on its picture opens the settings
        prompt.requireView().findViewById<View>(R.id.recFeatureImg).performLongClick()
        waitFor { camera.supportFragmentManager.findFragmentByTag(DisplaySettings.TAG) }

        prompt.requireView().findViewById<View>(R.id.installFullVersionButton).performClick()
        assertEquals(SelfAppLink.LINK_AND, waitFor { shadowOf(camera).nextStartedActivity }.dataString)
        // After the install click, the prompt's dialog, if any, must no longer be showing.
        assertNull(prompt.dialog?.takeIf { it.isShowing })
    }
}
