/*
 * Routes each launch to its first real screen. On creation it forwards the intent to
 * MyApp.metrica, waits for afterSoDownload and then for LocaleAPI.updateCacheIfNeed, and only then
 * picks a destination. A first launch goes to the onboarding class and records completion in the
 * "label" preferences. Later launches, and instant apps, go straight to the camera class. Later
 * intents delivered to this instance are passed to metrica as well.
 */
package com.lanreno.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.lanreno.app.api.locale.LocaleAPI
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory

class EntryPointActivity : AppCompatActivity() {
    companion object {
        val TAG = "CameraAR-epac"
    }

    fun defaultEnter(){
        Log.w(TAG, "defaultEnter() startActivity() $MODULE_ARCAMERA_CLASS installed modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
        Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            setClassName(this@EntryPointActivity, MODULE_ARCAMERA_CLASS)
            startActivity(this)
        }
    }
    fun firstEnter() {
        Log.w(TAG, "firstEnter() $this modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
        // Instant apps skip onboarding and leave the flag unset, so they come through this branch
        // on every launch.
        if(isInstantApp(this)) {
            defaultEnter()
            return
        }
        Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            setClassName(this@EntryPointActivity, MODULE_ONBOARDING_CLASS)
            startActivity(this)
        }
        // Stores "complete" so that readFirstEnterFlag returns false from now on; commit writes
        // synchronously.
        writeFirstEnterFlag(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "EntryPointActivity onCreate() savedInstanceState: $savedInstanceState modules: ${SplitInstallManagerFactory.create(this).installedModules} $this ")
        setContentView(R.layout.activity_entry_point)
        intent?.let { MyApp.metrica?.handlePayload(it, this) }
        // Routing runs only inside these nested callbacks, so no activity starts until both steps
        // have called back.
        afterSoDownload(this) {
            Log.w(TAG, "EntryPointActivity onCreate() afterSoDownload")
            LocaleAPI.updateCacheIfNeed(this) {
                if (readFirstEnterFlag()) {
                    firstEnter()
                } else {
                    defaultEnter()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "EntryPointActivity onDestroy() $this modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.w(TAG, "EntryPointActivity onNewIntent() $intent modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
        if (intent == null) return
        MyApp.metrica?.handlePayload(intent, this)
    }

    override fun onPause() {
        super.onPause()
        Log.w(TAG, "EntryPointActivity onPause() $this modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "EntryPointActivity onStop() $this modules: ${SplitInstallManagerFactory.create(this).installedModules} $this")
    }

    /**
     * True when "firstEnter" is missing or empty, since the default is an empty string. Any other
     * stored text, such as "complete", means onboarding is done.
     */
    fun readFirstEnterFlag(): Boolean {
        return getSharedPreferences("label", Context.MODE_PRIVATE).getString("firstEnter", "").equals("")
    }
    /**
     * Passing true removes the key, so the next launch counts as a first one again; passing false
     * marks onboarding complete.
     */
    fun writeFirstEnterFlag(value:Boolean) {
        val editor = getSharedPreferences("label", Context.MODE_PRIVATE).edit()
        if(value) {
            editor.remove("firstEnter").commit()
        } else {
            editor.putString("firstEnter", "complete").commit()
        }
    }
}
