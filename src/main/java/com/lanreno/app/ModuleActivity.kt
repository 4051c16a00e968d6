/*
 * Base activity that follows the module installer signals MyApp posts, through weak observers. It
 * keeps the capture payload in moduleInstaller, and on a completion signal with an error it shows
 * an alert built from status and error code. Nothing is observed until a subclass calls
 * initObservers.
 */
package com.lanreno.app

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.lanreno.app.api.locale.LocaleAPI
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode

open class ModuleActivity: AppCompatActivity() {

    /**
     * MyApp delivers a map holding the installer and its listener here.
     */
    var moduleInstaller: Any? = null

    open fun initObservers() {

        weakObserve(SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED, this) {
            moduleInstaller = it
        }

        weakObserve(SIGNAL_MODULE_INSTALATION_COMPLETED, this) {
            (it as? Map<String, Any?>)?.let {
                (it[KEY_STATUS] as? Int)?.let { status ->
                    (it[KEY_ERROR_KODE] as? Int)?.let { errorKode ->
                        Log.w(TAG, "SIGNAL_MODULE_INSTALATION_COMPLETED STATUS: ${status.convertToSplitInstallStatusName()}, ERROR_KODE: ${errorKode.convertToSplitInstallErrorCodeName()}")

                        // A terminal state with NO_ERROR, such as a finished install, shows
                        // nothing, and a payload lacking either Int is ignored.
                        if (errorKode != SplitInstallErrorCode.NO_ERROR) {
                            AlertController(this).displayAlert(
                                R.string.error,
                                LocaleAPI.value("error") ?: getString(R.string.error),
                                "Status: ${status.convertToSplitInstallStatusName()}" + "\n" +
                                        "errorCode: ${errorKode.convertToSplitInstallErrorCodeName()}" + "\n" +
                                        "details: ${errorKode.convertToSplitInstallErrorCodeDescription()}"
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        val TAG = "CameraAR-ma"
    }
}
