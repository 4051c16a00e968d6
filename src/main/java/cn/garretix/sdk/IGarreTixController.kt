package cn.garretix.sdk

import android.content.Context
import cn.garretix.ImageTracker
import cn.garretix.Vec4I
import com.lanreno.app.IAddRemoveOnceCanCall
import com.lanreno.app.IQRListener

/**
 * The AR controller as the views, renderers and markers see it (GarreTixController implements it
 * over the engine). The one of the camera screen that is up is the shared instance.
 */
abstract class IGarreTixController(context: Context) : IAddRemoveOnceCanCall {
    companion object {
        const val TAG = "CameraAR-gtc"

        @JvmStatic
        var sharedInstance: IGarreTixController? = null
    }

    abstract var ct: Context
    abstract var videoRenderers: ArrayList<VideoRenderer>
    abstract var trackers: ArrayList<ImageTracker>
    abstract var viewport: Vec4I
    abstract var qrdelegate: IQRListener?
    abstract var previewQrText: String
    abstract var scanAnimationStarted: Boolean
    abstract var frameTargetsTotal: Int

    abstract fun isQRTrackingStarted(): Boolean
    abstract fun initialize(): Boolean
    abstract fun initGL()
    abstract fun resizeGL(width: Int, height: Int)
    abstract fun render()
    abstract fun start(): Boolean
    abstract fun stop(): Boolean
    abstract fun pauseTracking(): Boolean
    abstract fun resumeTracking(): Boolean
    abstract fun dispose()
    abstract fun loadFromImage(tracker: ImageTracker, imagename: String)
    abstract fun unloadMarker(name: String): Int
}
