/*
 * Application class that sets up the main process. It restores log recording, patches TLS on old
 * devices, logs app info, loads the analytics hook, and registers an activity tracker and a module
 * install listener. Its companion holds state other classes read, chiefly currentActivity (used by
 * Metrica.receiveDeepLink) and metrica. Module install state changes become signals that
 * ModuleActivity observes. attachBaseContext runs first and installs MultiDex and SplitCompat,
 * while restart relaunches an activity and ends the process.
 */
package com.lanreno.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import androidx.multidex.MultiDex
import com.lanreno.app.logger.Logger
import com.google.android.gms.security.ProviderInstaller
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import java.lang.ref.WeakReference
import javax.net.ssl.SSLContext

class MyApp: Application() {

    override fun onCreate() {
        super.onCreate()

        auditDataAccess()

        // This is stored before the check below, so pt() and later logs reuse it instead of
        // looking it up again.
        _processName = Companion.getProcessName()

        Log.w(TAG, "MyApp onCreate() (${if (_processName.contains("Metrica")) "SKIP" else "first onCreate"}) (" + pt() + ") modules: " + SplitInstallManagerFactory.create(this).installedModules + " " + this + " " + getMemoryInfo())

        // побочные процессы (Metrica) не инициализируются
        if (_processName.contains("Metrica")) {
            // A process whose name contains Metrica stops here, leaving self, metrica and the
            // callbacks unset; only other processes continue.
            return
        }

        self = this

        // metrica must exist before registerActivityCallback, because onActivityCreated calls
        // metrica?.processPushIntents(). If the order were reversed, an activity created in
        // between would find it null and skip the replay.
        dealWithLogRecording()
        applyTLSSupportIfNeed()
        logAppInfo()
        initMetrica()
        registerActivityCallback()
        registerModuleInstallListener()

    }

    fun dealWithLogRecording() {
        Log.w(TAG, "logcat recordingState is: ${Logger.loadRecordingState()}")

        // State 1 starts recording once and is moved to 2, so later launches do not start it again
        // unless something sets 1 anew.
        if (Logger.loadRecordingState() == 1) {
            Logger.startRecord(false)
            Logger.saveRecordingState(2)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        Log.w(TAG, "MyApp onTerminate() modules: " + SplitInstallManagerFactory.create(this).installedModules + " " + this)
    }

    fun auditDataAccess() {
    }

    fun logAppInfo() {
        Log.w(TAG, "--------------LOG_APP_START--------------")
        logInfo = AppInfo.log(this)
        Log.w(TAG, logInfo)
        Log.w(TAG, "--------------LOG_APP_END--------------")
    }

    fun applyTLSSupportIfNeed() {
        if (Build.VERSION.SDK_INT <= 19) {
            tlsSupportForAPI16()
        }
    }

    fun initMetrica() {
        // This is set before the attempt, so it reads true even when the fallback stub ends up in
        // use.
        metricaInited = true

        try {
            // This needs a public no-arg constructor. A missing class, a throwing constructor or a
            // class that is not a Metrica all raise Exceptions and land in the fallback.
            metrica = Class.forName(MODULE_METRICA_CLASS).newInstance() as Metrica
            Log.w(TAG, "MyApp.initMetrica() success (" + MODULE_METRICA_CLASS + ")")
        } catch (e: Exception) {
            metrica = Metrica()
            Log.w(TAG, "MyApp.initMetrica() error (" + MODULE_METRICA_CLASS + "). Fallback to stub.")
        }
        metrica?.initOnce()
    }

    fun downloadSoFiles() {
        val soDownloader = com.lanreno.app.SoDownloader()
        soDownloader.processDownloadingSoFiles(true)
    }

    fun registerActivityCallback() {
        Log.w(TAG, "MyApp registerActivityCallback() modules: " + SplitInstallManagerFactory.create(this).installedModules + " " + this)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(p0: Activity, p1: Bundle?) {
                // currentActivity names the last activity created, started or resumed. Pause, stop
                // and destroy leave it as is, and only the weak reference keeps a finished
                // activity from being held.
                currentActivity = WeakReference(p0)
                // Push intents that came while no activity was up are replayed here.
                metrica?.processPushIntents()
            }

            override fun onActivityStarted(p0: Activity) {
                currentActivity = WeakReference(p0)
            }

            override fun onActivityResumed(p0: Activity) {
                currentActivity = WeakReference(p0)
            }

            override fun onActivityPaused(p0: Activity) { }

            override fun onActivityStopped(p0: Activity) { }

            override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) { }

            override fun onActivityDestroyed(p0: Activity) { }
        })
    }

    // Play reports each module install's state to this listener; the screens (ModuleActivity) hear
    // of them through the MODULE_INSTALATION signals.
    fun registerModuleInstallListener() {
        val installer = SplitInstallManagerFactory.create(this)
        val listener = SplitInstallStateUpdatedListener { state ->
            Log.w(TAG, "MyApp module install state: ${state.status().convertToSplitInstallStatusName()} ${state.moduleNames()} error: ${state.errorCode().convertToSplitInstallErrorCodeName()}")
            val params = mapOf(KEY_STATUS to state.status(), KEY_ERROR_KODE to state.errorCode(),
                KEY_BYTES_LOADED to state.bytesDownloaded(), KEY_BYTES_TOTAL to state.totalBytesToDownload())
            // Terminal states (installed, failed, canceled) post COMPLETED and DOWNLOADING posts
            // DONLOADING. Every other status, such as PENDING or INSTALLING, posts STARTED. Each
            // payload carries status, error code and byte counts.
            when {
                state.hasTerminalStatus() -> postValue(SIGNAL_MODULE_INSTALATION_COMPLETED, params)
                state.status() == SplitInstallSessionStatus.DOWNLOADING -> postValue(SIGNAL_MODULE_INSTALATION_DONLOADING, params)
                else -> postValue(SIGNAL_MODULE_INSTALATION_STARTED, params)
            }
        }
        installer.registerListener(listener)
        // This hands the installer and listener to any observer of the capture signal, such as
        // ModuleActivity.moduleInstaller.
        postValue(SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED, mapOf(KEY_MODULE_INSTALLER to installer, KEY_MODULE_INSTALLER_LISTENER to listener))
    }

    companion object {

        val TAG = "CameraAR-appl"
        var currentActivity: WeakReference<Activity>? = null
        var metricaInited: Boolean = false
            private set

        var metrica: Metrica? = null

        var logInfo: String = ""

        var _processName: String = ""

        /**
         * API 28 and up asks Application directly. Older versions reflectively call
         * ActivityThread's static currentProcessName (API 18+) or currentPackageName. A failure or
         * null gives an empty string, which onCreate treats as a non-Metrica process.
         */
        fun getProcessName(): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return android.app.Application.getProcessName().let {
                    if (it == null) { return "" } else { return it }
                }
            }
            var processName: String? = null

            try {
                val activityThread = Class.forName("android.app.ActivityThread")
                val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"

                val getProcessName = activityThread.getDeclaredMethod(methodName)
                processName = getProcessName.invoke(null) as? String
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                return ""
            }
            return processName ?: ""
        }

        /**
         * Fills _processName lazily and builds a diagnostic string. For example, pid 1234 on a
         * 64-bit API 23+ device on thread 1 gives "(processName: com.example, processID: 1234,
         * Process.is64Bit: Yes, threadID: 1)". Below API 23 the bitness reads "? (SDK < M)".
         */
        fun pt(): String {
            if (_processName.isEmpty()) {
                _processName = getProcessName()
            }

            return "(processName: $_processName, processID: " + Process.myPid() + ", Process.is64Bit: " + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                (if (Process.is64Bit()) {
                    "Yes"
                } else {
                    "No"
                }).toString()
            else
                "? (SDK < M)") + ", threadID: " + Thread.currentThread().id + ")"
        }

        /**
         * Set only during onCreate of a non-Metrica process; otherwise it stays null.
         */
        var self: MyApp? = null
    }

    fun exit(status: Int = 0) {
        System.exit(status)
    }

    /**
     * API 29 and up starts the activity at once and ignores afterMs. Older versions set an RTC
     * alarm afterMs ahead, so the default 100 fires 100 ms from now. Both branches then call
     * exit() immediately, and the target defaults to EntryPointActivity.
     */
    fun restart(afterMs: Int = 100, classJava: Class<*>? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // for newer builds
            val intent = Intent(this@MyApp.applicationContext, classJava ?: EntryPointActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            // for old devices
            val intent = Intent(this@MyApp.applicationContext, classJava ?: EntryPointActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent =
                PendingIntent.getActivity(
                    this@MyApp.applicationContext,
                    3049,
                    intent,
                    0
                )
            val alarmManager = this@MyApp.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager[AlarmManager.RTC, System.currentTimeMillis() + afterMs] = pendingIntent
        }
        // kill current:
        exit()
    }

    /**
     * Updates the security provider through Play services and builds a TLSv1.2 context with
     * default managers. A failure is only logged and startup continues.
     */
    fun tlsSupportForAPI16() {
        Log.w(TAG, "MyApp tlsSupportForAPI16()  " + this + "")

        try {
            ProviderInstaller.installIfNeeded(applicationContext)
            val sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (e: Exception) {
            Log.w(TAG, e.message.toString())
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Log.w(TAG, "SplitCompat.install() "+ SplitInstallManagerFactory.create(this).installedModules + " " + this + "" )
        // Both installs run here, before onCreate, so secondary dex files and installed modules'
        // code are reachable by the time onCreate runs.
        MultiDex.install(this)
        SplitCompat.install(this) // Emulates installation of features on older versions.
    }
}
