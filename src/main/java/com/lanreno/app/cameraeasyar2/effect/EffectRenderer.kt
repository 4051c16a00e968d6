/*
 * Extends the alpha-video renderer with touch-driven tuning, a debug overlay and deferred
 * re-initialization of its video. When VERBOSE_INFO is on, initSignals subscribes three observers
 * to the shared touch-signal LiveData, using the current CameraActivity as lifecycle owner. Touch
 * down picks a hit renderer and toggles settings by finger count, touch move rotates, lifts or
 * scales it, and touch up ends the gesture; each change is shown in a fading TextView. Separately,
 * initializeVideoIfNeed raises a flag that render checks every frame until the connected renderer
 * has a frame ready.
 */
package com.lanreno.app.cameraeasyar2.effect

import android.annotation.SuppressLint
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import com.lanreno.app.MyApp
import com.lanreno.app.R
import com.lanreno.app.VERBOSE_INFO
import com.lanreno.app.api.IndexModel
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.ddd.constants.TouchSignals
import com.lanreno.app.cameraeasyar2.viewportX
import com.lanreno.app.cameraeasyar2.viewportY
import com.lanreno.app.observe
import com.lanreno.app.removeObserve
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class EffectRenderer(data: IndexModel, arMapIndex: Int) : VideoWithAlphaRenderer(data, arMapIndex) {

    /**
     * Seconds the info overlay stays fully visible before its 500 ms fade; 5.0 gives a 5000 ms
     * start delay.
     */
    private var timeToDissapear = 5.0f

    /**
     * True while a video initialization still waits for the connected renderer; cleared by render
     * once that renderer reports a ready frame, or by deinitializeVideoIfNeed.
     */
    var initializeVideoIfNeededShouldBeCalled = false

    @SuppressLint("NewApi")
    override fun initSignals() {
        super.initSignals()
        // Touch tuning is a debug feature, so nothing is subscribed unless VERBOSE_INFO is set.
        if (!VERBOSE_INFO) return

        // Observers need a lifecycle owner and the controller's renderer list, so both must come
        // from a live CameraActivity.
        val c = (MyApp.currentActivity?.get() as? LifecycleOwner) ?: return

        val arc = (c as? CameraActivity)?.arController ?: return

        this.TouchDownObserver(arc)?.also {
            this.observeTouchDown(c, it)
        }

        this.TouchMoveObserver()?.also {
            this.observeTouchMove(c, it)
        }

        this.TouchUpObserver()?.also {
            this.observeTouchUp(c, it)
        }
    }

    @SuppressLint("NewApi")
    override fun deinitSignals() {
        super.deinitSignals()

        // The stored observers are passed in; each remove clears its field first, so a second
        // deinit finds null and removes nothing.
        this.removeObserveTouchDown(touchDownObserver)
        this.removeObserveTouchMove(touchMoveObserver)
        this.removeObserveTouchUp(touchUpObserver)
    }

    override fun initializeVideoIfNeed() {
        this.initializeVideoIfNeededShouldBeCalled = true
        super.initializeVideoIfNeed()
    }

    override fun deinitializeVideoIfNeed() {
        this.initializeVideoIfNeededShouldBeCalled = false
        super.deinitializeVideoIfNeed()
    }

    /**
     * Reports whether the renderer whose hash equals connectedRendererId has a ready frame,
     * locking on the list while it searches; false when there is no activity, controller or match.
     */
    fun getBackgroundRendererPlayVideoStatus(): Boolean {
        var isPlaying = false

        val c = (MyApp.currentActivity?.get() as? LifecycleOwner)
        if (c != null) {
            val arc = (c as? CameraActivity)?.arController
            if (arc != null) {
                synchronized(arc.videoRenderers) {
                    val renderers = arc.videoRenderers
                    for (renderer in renderers) {
                        if ((renderer as VideoRenderer).hashCode() == connectedRendererId) {

                            isPlaying = renderer.frameReady

                            break
                        }
                    }
                }
            }
        }

        return isPlaying
    }

    /**
     * Hash of the renderer hit at touch down; while it is null, move events are ignored.
     */
    private var touchDownRendererId: Int? = null
    /**
     * Unsnapped rotation total for the current drag, so moves smaller than the 5-degree step still
     * add up.
     */
    private var rotateAngleOpt: Float? = null

    var touchDownObserver: Observer<Any>? = null
    var touchMoveObserver: Observer<Any>? = null
    var touchUpObserver: Observer<Any>? = null

    fun TouchDownObserver(arc: IGarreTixController): Observer<Any>? =
        Observer { o ->
            if (!VERBOSE_INFO) return@Observer

            val event = o as? MotionEvent ?: return@Observer

            val x = event.x.viewportX()
            val y = event.y.viewportY()

            // Only the connected renderer counts, and only if it is tracked, fully raycast-visible
            // and hit at the touch point in viewport coordinates.
            val fRenderer = arc.videoRenderers
                .find { it.hashCode() == this.connectedRendererId && it.isFounded && it.raycastVisiblity == VideoRenderer.RaycastVisibility.ALL && it.raycast(x, y) }

            // A miss returns before assigning, leaving any earlier id in place until touch up
            // clears it.
            this.touchDownRendererId = fRenderer?.hashCode() ?: return@Observer

            when (event.pointerCount) {
                2 -> {
                    this.isCrop = !this.isCrop

                    this.updateEffectInfoTextView(this)
                }
                3 -> {
                    // Toggles the square between opaque and invisible; any value below one half
                    // counts as off.
                    this.squareAlpha = if (this.squareAlpha < 0.5f) 1.0f else 0.0f

                    this.updateEffectInfoTextView(this)
                }
                4 -> {
                    // Cycles bg through -1, 0, 1: -1 gives 1 % 3 - 1 = 0, 0 gives 1, and 1 gives 3
                    // % 3 - 1 = -1.
                    this.bg = (this.bg + 2) % 3 - 1

                    this.updateEffectInfoTextView(this)
                }
            }
        }

    fun TouchMoveObserver(): Observer<Any>? =
        Observer { o ->
            if (!VERBOSE_INFO) return@Observer

            this.touchDownRendererId ?: return@Observer
            val event = o as? MotionEvent ?: return@Observer
            // The previous sample comes from the event history, so a move without historical
            // points gives no delta.
            val count = event.historySize
            if (count <= 0) return@Observer

            when (event.pointerCount) {
                1 -> {
                    // rotate
                    val x1 = event.x
                    val y1 = event.y
                    val x0 = event.getHistoricalX(count - 1)
                    val y0 = event.getHistoricalY(count - 1)
                    val t = this.rotateAngleOpt ?: this.rotateAngle.toFloat()

                    // Horizontal drag adds one unit of angle per pixel; the stored angle is then
                    // snapped, e.g. 12.7 becomes 10, and -7 becomes -5 because toInt truncates
                    // toward zero.
                    this.rotateAngleOpt = t + (x1 - x0)

                    this.rotateAngle = ((this.rotateAngleOpt!! / 5).toInt() * 5).toFloat()

                    // set z value
                    val dz = y1 - y0

                    val zMin = 0.0f
                    val zMax = max(this.markerSize[0], this.markerSize[1])

                    // Vertical drag changes height by one hundredth of the pixel delta, clamped
                    // between 0 and the larger marker dimension; a 50 px drag adds 0.5.
                    this.z =
                        min(zMax, max(zMin, this.z + (dz / 100)))
                }
                2 -> {
                    // scale
                    val x10 = event.getX(0)
                    val y10 = event.getY(0)
                    val x00 = event.getHistoricalX(0, count - 1)
                    val y00 = event.getHistoricalY(0, count - 1)
                    val x11 = event.getX(1)
                    val y11 = event.getY(1)
                    val x01 = event.getHistoricalX(1, count - 1)
                    val y01 = event.getHistoricalY(1, count - 1)
                    val dx1 = x10 - x11
                    val dy1 = y10 - y11
                    val d1 = sqrt(dx1 * dx1 + dy1 * dy1)
                    val dx0 = x00 - x01
                    val dy0 = y00 - y01
                    val d0 = sqrt(dx0 * dx0 + dy0 * dy0)
                    // Ratio of current to previous finger spacing; spacing growing from 100 px to
                    // 120 px multiplies the scale by 1.2, and the result never drops below 1.
                    val dScale = d1 / d0
                    this.superScale = max(1.0f, this.superScale * dScale)
                }
            }

            this.updateEffectInfoTextView(this)
        }

    fun TouchUpObserver(): Observer<Any>? =
        Observer { o ->
            this.touchDownRendererId = null
            this.rotateAngleOpt = null
        }

    /**
     * Subscribes with the activity's lifecycle and keeps the observer so deinitSignals can remove
     * it.
     */
    fun observeTouchDown(c: LifecycleOwner, observer: Observer<Any>) {
        TouchSignals.DOWN.value.observe(c, observer)

        this.touchDownObserver = observer
    }

    fun observeTouchMove(c: LifecycleOwner, observer: Observer<Any>) {
        TouchSignals.MOVE.value.observe(c, observer)
        this.touchMoveObserver = observer
    }

    fun observeTouchUp(c: LifecycleOwner, observer: Observer<Any>) {
        TouchSignals.UP.value.observe(c, observer)
        this.touchUpObserver = observer
    }

    fun removeObserveTouchDown(observer: Observer<Any>?) {
        this.touchDownObserver = null
        observer ?: return

        TouchSignals.DOWN.value.removeObserve(observer)
    }

    fun removeObserveTouchMove(observer: Observer<Any>?) {
        this.touchMoveObserver = null
        observer ?: return
        TouchSignals.MOVE.value.removeObserve(observer)
    }

    fun removeObserveTouchUp(observer: Observer<Any>?) {
        this.touchUpObserver = null
        observer ?: return
        TouchSignals.UP.value.removeObserve(observer)
    }

    @SuppressLint("SetTextI18n")
    fun updateEffectInfoTextView(effectRenderer: VideoRenderer) {
        val a = MyApp.currentActivity?.get() ?: return
        // The overlay is found by a fixed view id, so one TextView is created and then reused
        // across updates.
        var view = a.findViewById<TextView>(2018166324)
        if (view == null) {
            view = TextView(a)

            view.layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).also {
                    it.topMargin = 100
                }

            view.background = ContextCompat.getDrawable(a, R.color.black_20)

            view.textSize = 14.0f

            view.id = 2018166324

            view.alpha = 0f

            a.findViewById<ViewGroup?>(com.lanreno.app.CameraGarreTix2.R.id.preview)?.addView(view)

            // Looked up again after adding; if the preview container is absent the view was never
            // attached and the update is skipped.
            view = a.findViewById<TextView>(2018166324) ?: return
        }

        val a0 = (this.rotateAngle / 5).toInt() * 5

        // Height as a percentage of the larger marker dimension, e.g. z 0.5 with marker sizes 2
        // and 1 gives 25.
        val a1 = (this.z * 100 / max(this.markerSize[0], this.markerSize[1])).toInt()

        val a2 = (this.layout[2] * 100).toInt()

        val a3 = (this.squareAlpha * 100).toInt()

        view.text = """
                    name: ${this.getMarkerNameMd5()}
                    angle: $a0°
                    crop: ${this.isCrop}
                    shader: ${this.currentFShader}
                    height: $a1
                    size: $a2
                    square: $a3
                    bg: ${this.bg}
        """.trimIndent()

        // Each update reshows the overlay and restarts the fade, so it disappears only once
        // updates stop for the full delay.
        view.alpha = 1f

        view.clearAnimation()

        view.animate().apply {
            this.startDelay = (this@EffectRenderer.timeToDissapear * 1000).toLong()

            this.duration = 500

            this.alpha(0f)

            this.start()
        }
    }

    override fun render(projectionMatrix: Matrix44F, cameraview: Matrix44F, size: Vec2F, frame: Int) {

        // Runs before drawing so a pending initialization starts on the first frame after the
        // connected renderer is ready.
        this.updateInitializeVideoShouldBeCalledFlag()

        super.render(projectionMatrix, cameraview, size, frame)
    }

    fun updateInitializeVideoShouldBeCalledFlag() {
        if (this.initializeVideoIfNeededShouldBeCalled) {
            if (this.getBackgroundRendererPlayVideoStatus()) {
                this.initializeVideoIfNeededShouldBeCalled = false

                Log.w(TAG, "EffectRenderer.updateInitializeVideoShouldBeCalledFlag() ")

                // Calls the parent directly because this class's own override would set the flag
                // again and repeat the initialization every frame.
                super.initializeVideoIfNeed()
            }
        }
    }

    companion object {
        const val TAG = "CameraAR-efr"
    }
}
