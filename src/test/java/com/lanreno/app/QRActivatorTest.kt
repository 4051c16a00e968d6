/*
 * Drives the camera screen while StandInCamera reports a QR text, and checks what album activation
 * leaves behind: stored order files, the alert shown, and the server's request counts. One test
 * stores a scanned album and shows that it is not downloaded twice. The other shows that a refused
 * activation stores nothing, and that a QR of another company makes no activation request.
 */
package com.lanreno.app

import cn.garretix.StandInCamera
import com.lanreno.app.activationapi.ActivationAPI
import com.lanreno.app.cameraeasyar2.CameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QRActivatorTest {
    private val driver = AppDriver()
    private val album42 = "https://app-domain.example?cloud=0&qr=28/demo-school/id0000000042_c38"

    @After
    fun clearCamera() = StandInCamera.clear()

    private fun startCamera(): CameraActivity {
        useServer()
        skipOnboarding()
        // takeIf turns false into null, so waitFor keeps running GL frames until
        // isCompleteActivation returns true.
        return (driver.start() as CameraActivity).also { camera -> waitFor<Boolean> { driver.glFrame(); camera.isCompleteActivation().takeIf { it } } }
    }

    /** Runs the camera for a number of frames, the main looper in between. */
    private fun frames(count: Int) = repeat(count) { waitFor<Boolean> { driver.glFrame(); true } }

    /**
     * Uses the message of a showing dialog first, then the title view of the latest dialog, else
     * an empty string, so callers compare plain text.
     */
    private fun shownTexts(): String = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
        ?: ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.title)?.text?.toString() ?: ""

    /** A text as the app shows it: the server's locale value, else the string resource. */
    private fun text(key: String, res: Int) = com.lanreno.app.api.locale.LocaleAPI.value(key) ?: MyApp.self!!.getString(res)

    @Test
    fun aScannedAlbumIsStoredWithItsMarkersAndNotDownloadedAgain() {
        val camera = startCamera()
        StandInCamera.setQRText(album42)
        // Waits, one GL frame per turn, until a loaded target name ends with marker1jpg; the video
        // file is checked only after that.
        waitFor { driver.glFrame(); StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("marker1jpg") } }
        assertTrue(File(camera.filesDir, "orders/id0000000042/video.mp4").exists())
        waitFor { shownTexts().takeIf { it == text("photo_activated", R.string.photo_activated) } }

        // Counted after the alert; the 30 frames below still see the same QR text and must add no
        // storage request.
        val downloads = server.requestCount("storage/")
        // Non-null only once qrProcessing is false, so the count starts with no scan in progress.
        waitFor { driver.glFrame(); camera.qrActivator.qrProcessing?.not()?.takeIf { it } }
        frames(30)
        assertEquals(downloads, server.requestCount("storage/"))
    }

    @Test
    fun aRefusedActivationShowsItsAlertAndAWrongCompanyIsSkippedStoringNothing() {
        ActivationAPI.requestObject(intArrayOf(45), "another device", false)
        val camera = startCamera()
        StandInCamera.setQRText("https://app-domain.example?cloud=0&qr=28/demo-school/id0000000045_b7e")
        waitFor { driver.glFrame(); shownTexts().takeIf { it.startsWith(text("please_contact_your_seller", R.string.please_contact_your_seller)) } }
        assertFalse(File(camera.filesDir, "orders/id0000000045").exists())
        ShadowDialog.getLatestDialog().dismiss()

        // The next QR differs only in the number before the school path; scanning it must make no
        // activation request and store no order.
        val activations = server.requestCount("activation.php")
        StandInCamera.setQRText("https://app-domain.example?cloud=0&qr=99/demo-school/id0000000042_c38")
        frames(30)
        assertEquals(activations, server.requestCount("activation.php"))
        assertFalse(File(camera.filesDir, "orders/id0000000042").exists())
    }
}
