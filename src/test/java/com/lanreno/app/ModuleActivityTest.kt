package com.lanreno.app

import android.app.AlertDialog
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ModuleActivityTest {
    @Test
    fun moduleInstallErrorShowsItsAlertAndSuccessShowsNone() {
        useServer()
        // As its subclasses' onCreate does (the onboarding screen).
        Robolectric.buildActivity(ModuleActivity::class.java).setup().get().initObservers()
        fun installCompleted(status: Int, errorCode: Int) =
            setValue(SIGNAL_MODULE_INSTALATION_COMPLETED, mapOf(KEY_STATUS to status, KEY_ERROR_KODE to errorCode))
        installCompleted(SplitInstallSessionStatus.INSTALLED, SplitInstallErrorCode.NO_ERROR)
        assertNull(ShadowDialog.getLatestDialog())
        installCompleted(SplitInstallSessionStatus.FAILED, SplitInstallErrorCode.NETWORK_ERROR)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.contains("errorCode: NETWORK_ERROR"))
        dialog.dismiss() // frees the alert's id (AlertController's ids are app-wide) for later tests
    }
}
