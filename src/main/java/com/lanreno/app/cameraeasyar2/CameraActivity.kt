package com.lanreno.app.cameraeasyar2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cn.garretix.sdk.GLView
import cn.garretix.sdk.GarreTixControllerListener
import cn.garretix.sdk23.GarreTixController
import com.lanreno.app.AlertController
import com.lanreno.app.AnyToken
import com.lanreno.app.DOMAIN_1
import com.lanreno.app.KEY_IADDREMOVECALL
import com.lanreno.app.KEY_MESSAGE
import com.lanreno.app.KEY_MODEL
import com.lanreno.app.KEY_PATH
import com.lanreno.app.KEY_QR_SESSION
import com.lanreno.app.KEY_TITLE
import com.lanreno.app.MODULE_GALLERY_CLASS
import com.lanreno.app.MODULE_KATALOG_CLASS
import com.lanreno.app.Menu
import com.lanreno.app.ModuleActivity
import com.lanreno.app.QRActivator
import com.lanreno.app.QRActivatorSession
import com.lanreno.app.R
import com.lanreno.app.SIGNAL_FULL_VERSION_PROMPT_SHOW
import com.lanreno.app.SIGNAL_GET_IADDREMOVECALL
import com.lanreno.app.SIGNAL_ON_ALERT
import com.lanreno.app.SIGNAL_ON_ALL_MARKERS_LOST
import com.lanreno.app.SIGNAL_ON_CAMERA_TAP
import com.lanreno.app.SIGNAL_ON_CATALOG_TAP
import com.lanreno.app.SIGNAL_ON_GALLERY_TAP
import com.lanreno.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import com.lanreno.app.SIGNAL_ON_NEED_DOT_FADE_CHANGE
import com.lanreno.app.SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE
import com.lanreno.app.SIGNAL_ON_WILL_ACTIVATE_QR
import com.lanreno.app.SIGNAL_ON_WILL_DEACTIVATE_MARKER
import com.lanreno.app.SIGNAL_REALTIME_QR_STRING_GET
import com.lanreno.app.SIGNAL_REALTIME_QR_STRING_INVALIDATE
import com.lanreno.app.SIGNAL_REALTIME_TRACKING_SOMEONE_GET
import com.lanreno.app.SIGNAL_SHOW_SETTINGS
import com.lanreno.app.STAT_CAMERA_TAP
import com.lanreno.app.activationapi.ActivationAPI
import com.lanreno.app.activationapi.ActivationAPIResultData
import com.lanreno.app.afterSoDownload
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.getActivationsFile
import com.lanreno.app.getDeviceId
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.humanReadableByteCount
import com.lanreno.app.initUIFooter
import com.lanreno.app.cameraeasyar2.demoperiod.DemoPeriod1Fragment
import com.lanreno.app.cameraeasyar2.fullversion.InstallFullVersionFragment
import com.lanreno.app.cameraeasyar2.ddd.GLObjRenderer
import com.lanreno.app.cameraeasyar2.ddd.constants.ParsingSignals
import com.lanreno.app.cameraeasyar2.mediarecorder.GLViewForVideoRecording
import com.lanreno.app.cameraeasyar2.mediarecorder.VIDEO_RECORDER_FINISHED
import com.lanreno.app.cameraeasyar2.mediarecorder.VIDEO_RECORDER_STARTED
import com.lanreno.app.cameraeasyar2.qrmaterial.QRStateController
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelp
import com.lanreno.app.isInstantApp
import com.lanreno.app.observe
import com.lanreno.app.observeForever
import com.lanreno.app.removeObserve
import com.lanreno.app.openLink
import com.lanreno.app.postValue
import com.lanreno.app.readAllModelsOnDisc
import com.lanreno.app.reportEvent
import com.lanreno.app.restoreLink
import com.lanreno.app.USE_ROCORDING_IN_INSTANTAPP
import com.lanreno.app.weakObserve
import kotlinx.serialization.json.Json
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * The camera screen: the engine's view with the scanning panels and the footer menu. It owns the
 * QRActivator, loads the stored orders' markers once the engine is up, and answers the signals
 * that the markers, renderers and dialogs post for the screen.
 */
class CameraActivity : ModuleActivity(), QRActivator.IGetQRActivator, GarreTixControllerListener {
    companion object {
        val TAG = "CameraAR-ca"
    }

    lateinit var arController: GarreTixController
    lateinit var qrStateController: QRStateController
    lateinit var qrActivator: QRActivator
    var glView: GLView? = null

    /**
     * True until the stored orders have been activated at start (LoadTrackedMarkersCall); QR codes
     * seen before that are not processed.
     */
    var loadMarkersAtStartUndefinedState = true
    var recordStarted = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "onCreate() $this")
        setContentView(R.layout.activity_camera)
        qrActivator = QRActivator(WeakReference(this))
        qrStateController = QRStateController(this)
        initUIFooter(arrayOf(Menu.CAMERA))
        // The footer leaves this screen's own item without a tap: here it is the record control.
        findViewById<View>(R.id.snapshot_bt)?.setOnClickListener { STAT_CAMERA_TAP.reportEvent(); SIGNAL_ON_CAMERA_TAP.postValue() }
        initObservers()
        afterSoDownload(OnCreateAction(this))

        // The video help waits hidden over the camera until its signal shows it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, VideoHelp.newInstance(), VideoHelp.TAG).commit()
        }
    }

    /**
     * Creates the controller over the engine and its GL view, the recording one where recording
     * is allowed.
     */
    fun onCreateStuff() {
        arController = GarreTixController(this)
        arController.delegate = this
        arController.qrdelegate = qrActivator
        val recording = !isInstantApp || USE_ROCORDING_IN_INSTANTAPP
        glView = (if (recording) GLViewForVideoRecording(this, arController) else GLView(this, arController)).also {
            findViewById<FrameLayout>(R.id.glViewContainer).addView(it, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    override fun OnInitGL() {
        Log.w(TAG, "OnInitGL()")
    }

    /**
     * The engine is up: the stored orders are activated again and their markers loaded.
     */
    override fun OnInitialize() {
        val qrs = readAllModelsOnDisc().map { it.restoreLink(DOMAIN_1) }.toSet()
        Log.w(TAG, "OnInitialize() stored orders: $qrs")
        thread(block = LoadTrackedMarkersCall(this, qrs, qrActivator))
    }

    /**
     * Asks the server for the activations of the stored orders in one request; without an answer
     * the activations kept in the app's files are used.
     */
    fun requestActivations(qrs: Set<String>) {
        if (qrs.isEmpty()) return
        val file = getActivationsFile(this)
        QRActivator.activationData = try {
            ActivationAPI.requestObject(qrs.map { getIntPartOfQR(it) }.toIntArray(), getDeviceId(this), QRActivator.DEBUG)?.data
                ?.also { ActivationAPI.saveLocalActivations(file, it) }
        } catch (e: Exception) {
            Log.w(TAG, "requestActivations() error: $e, using the activations kept in ${file.name}")
            try {
                Json.decodeFromString(ActivationAPIResultData.serializer(), file.readText())
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * The record control: shows the recording state and tells the others that recording started.
     */
    fun setRecordStarted(started: Boolean) {
        recordStarted = started
        runOnUiThread {
            findViewById<View>(R.id.snapshot_bt)?.isSelected = started
        }
        if (started) postValue(VIDEO_RECORDER_STARTED)
    }

    /**
     * An order deleted in the gallery: its markers and renderers go. The gallery is on top when it
     * posts, so this observer does not follow the camera screen's lifecycle (removed in onDestroy).
     */
    private val deactivateObserver = Observer<Any> { id ->
        val metaId = id as? String ?: return@Observer
        arController.unloadMarkersForID(metaId)
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.filter { it.data?.meta?.id == metaId }.forEach {
                it.dispose()
                arController.videoRenderers.remove(it)
            }
        }
        qrActivator.activatedQRs.remove(getIntPartOfQR(metaId))
    }

    override fun onDestroy() {
        removeObserve(SIGNAL_ON_WILL_DEACTIVATE_MARKER, deactivateObserver)
        super.onDestroy()
    }

    override fun isCompleteActivation(): Boolean = !loadMarkersAtStartUndefinedState

    override fun GetQRActivator(): QRActivator = qrActivator

    private fun startActivityByName(className: String) {
        startActivity(Intent().setClassName(this, className))
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment, tag).addToBackStack(tag).commit()
    }

    override fun initObservers() {
        super.initObservers()
        observeForever(SIGNAL_ON_WILL_DEACTIVATE_MARKER, deactivateObserver)
        weakObserve(SIGNAL_ON_GALLERY_TAP, this) { startActivityByName(MODULE_GALLERY_CLASS) }
        weakObserve(SIGNAL_ON_CATALOG_TAP, this) { startActivityByName(MODULE_KATALOG_CLASS) }
        weakObserve(SIGNAL_ON_CAMERA_TAP, this) {
            // Without recording (an instant app: the record button shows its lock) the tap offers the full version.
            val recorder = glView as? GLViewForVideoRecording ?: return@weakObserve SIGNAL_FULL_VERSION_PROMPT_SHOW.postValue()
            if (recordStarted) {
                recorder.stopRecording()
            } else {
                recorder.startRecording()
                setRecordStarted(true)
            }
        }
        observe(VIDEO_RECORDER_FINISHED, this) { path ->
            startActivity(Intent(this, PreviewVideoActivity::class.java).putExtra("file", path as? String))
        }
        weakObserve(SIGNAL_SHOW_SETTINGS, this) {
            // The settings hide themselves when closed; a later signal shows the same ones again.
            val settings = supportFragmentManager.findFragmentByTag(DisplaySettings.TAG) as? DisplaySettings
                ?: DisplaySettings.newInstance().also {
                    showFragment(it, DisplaySettings.TAG)
                    supportFragmentManager.executePendingTransactions()
                }
            settings.show()
        }
        weakObserve(SIGNAL_FULL_VERSION_PROMPT_SHOW, this) { InstallFullVersionFragment().show(supportFragmentManager, InstallFullVersionFragment.TAG) }
        weakObserve(SIGNAL_ON_INSTALL_FULL_VERSION_TAP, this) { SelfAppLink.LINK_AND.openLink(this) }
        weakObserve(SIGNAL_ON_ALERT, this) {
            val m = it as? Map<*, *> ?: return@weakObserve
            val title = m[KEY_TITLE] as? String ?: ""
            AlertController(this).displayAlert(title.hashCode(), title, m[KEY_MESSAGE] as? String)
        }
        weakObserve(SIGNAL_ON_NEED_DOT_FADE_CHANGE, this) { alpha ->
            (alpha as? Float)?.let { findViewById<View>(R.id.dot)?.animate()?.alpha(it)?.start() }
        }
        weakObserve(SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE, this) { alpha ->
            (alpha as? Float)?.let { findViewById<View>(com.lanreno.app.CameraGarreTix2.R.id.scanningFrame)?.animate()?.alpha(it)?.start() }
        }
        weakObserve(SIGNAL_ON_ALL_MARKERS_LOST, this) { UpdateQRStateCall(this)() }
        weakObserve(SIGNAL_ON_WILL_ACTIVATE_QR, this) {
            val m = it as? Map<*, *> ?: return@weakObserve
            val model = m[KEY_MODEL] as? IndexModel ?: return@weakObserve
            IndexModelController(model, arController.trackers[0], arController).prepareMarkers(m[KEY_PATH] as? String ?: "")
            // An order activated in its trial period (answer DEMO_MESS_ID) brings up the trial panel.
            val session = m[KEY_QR_SESSION] as? QRActivatorSession ?: return@weakObserve
            if (session.isDemo) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, DemoPeriod1Fragment.newInstance("${session.companyId}", session.qr), DemoPeriod1Fragment.NAME)
                    .commit()
            }
        }
        weakObserve(SIGNAL_GET_IADDREMOVECALL, this) {
            @Suppress("UNCHECKED_CAST")
            (it as? MutableMap<String, Any?>)?.put(KEY_IADDREMOVECALL, arController)
        }
        weakObserve(SIGNAL_REALTIME_TRACKING_SOMEONE_GET, this) { (it as? AnyToken)?.value = arController.frameTargetsTotal > 0 }
        weakObserve(SIGNAL_REALTIME_QR_STRING_GET, this) { (it as? AnyToken)?.value = arController.previewQrText }
        weakObserve(com.lanreno.app.SIGNAL_EXTRACTOR_3D_OUTPUT_PATH_GET, this) { (it as? AnyToken)?.apply { value = com.lanreno.app.cameraeasyar2.ddd.Extractor3D.getOutputTxt(value as String) } }
        // A 3D model's parsing progress, by the renderer's id (its hashCode); the alert drives
        // the renderer through synthetic frames while its marker is out of view
        weakObserve(ParsingSignals.STARTED.value, this) {
            val id = (it as? Map<*, *>)?.get(com.lanreno.app.KEY_ID) as? Int ?: return@weakObserve
            AlertController(this).displayCustomProgressAlert(id, LocaleAPI.value("loading_3d_model") ?: getString(R.string.loading_3d_model), null, true)?.apply {
                startProgressListening(ParsingSignals.CONTINUE.value, this@CameraActivity, com.lanreno.app.KEY_PROGRESS, com.lanreno.app.KEY_ID)
                startEndListening(listOf(ParsingSignals.END.value, ParsingSignals.ERROR.value), this@CameraActivity)
                startRenderLoop(id)
            }
        }
        // A 3D model larger than the free RAM allows: loaded only if the user says so
        weakObserve(com.lanreno.app.SIGNAL_OBJ_FILE_IS_TOO_BIG, this) {
            val m = it as? Map<*, *> ?: return@weakObserve
            val available = m[com.lanreno.app.KEY_RAM_AVAILABLE] as? Long ?: 0L
            val need = m[com.lanreno.app.KEY_RAM_NEED] as? Long ?: 0L
            val name = m[com.lanreno.app.KEY_OBJ_FILE_NAME] as? String ?: ""
            val message = (LocaleAPI.value("obj_file_is_too_big") ?: getString(R.string.obj_file_is_too_big))
                .replace(com.lanreno.app.TOKEN_RAM_AVAILABLE, available.humanReadableByteCount())
                .replace(com.lanreno.app.TOKEN_RAM_NEED, need.humanReadableByteCount())
                .replace(com.lanreno.app.TOKEN_RAM_OVERFLOW, (need - available).humanReadableByteCount())
            AlertController(this).displayAlertCustom(name.hashCode(), LocaleAPI.value("obj_file_is_too_big_title") ?: getString(R.string.obj_file_is_too_big_title), message,
                LocaleAPI.value("load_anyway") ?: getString(R.string.load_anyway), { GLObjRenderer.ignoreMemoryWarnings.add(name) },
                LocaleAPI.value("close") ?: getString(R.string.close))
        }
        weakObserve(SIGNAL_REALTIME_QR_STRING_INVALIDATE, this) { arController.previewQrText = "" }
    }
}
