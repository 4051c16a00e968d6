/*
 * Turns a laid-out rectangle in 3D space into a screen-space hit region and runs a tap and select
 * state machine on it. updateCollider projects the quad's four corners through the projection,
 * camera and layout matrices into collider2D, rebuilding the layout matrix first when layout or
 * size changed. raycast tests a point against the two triangles stored there. startTouchListening
 * subscribes to the shared touch signal and feeds each single-pointer MotionEvent through raycast
 * to drive isOver, isDownAtStart and clicks, running callbacks when a click completes. Selection
 * is the parity of totalClicks, and members of a TouchableToggleGroup deselect each other by
 * bumping that count.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cn.garretix.Matrix44F
import cn.garretix.Vec2F

import com.lanreno.app.cameraeasyar2.viewportX
import com.lanreno.app.cameraeasyar2.viewportY
import com.lanreno.app.cameraeasyar2.ddd.constants.TouchSignals
import com.lanreno.app.signal.LiveSignal

class GLTouchableQuad constructor(var _layout: FloatArray): GLARTouchable{
    private var selectedState: Boolean = false
    /**
     * Selection is derived, not stored: an odd totalClicks means selected, so 3 gives true and 4
     * gives false. The setter adds one click only when the requested value differs, which flips
     * the parity; setting the current value changes nothing.
     */
    override var isSelected: Boolean
        get() {
            return totalClicks % 2 > 0
        }
        set(value) {
            if (isSelected != value) totalClicks = totalClicks.plus(1)
            selectedState = value
        }
    private var toggleFlag: Boolean = false
        set(value){
            field = value
        }
    private var toggledFlag: Boolean = false
        set(value){
            field = value
        }
    /**
     * True only for a selected member of a toggle group. The touch handler ignores down, move and
     * up events in this state, so such a quad is deselected only when another group member is
     * clicked.
     */
    val isToggled: Boolean
        get() = isToggle && isSelected
    val isToggle: Boolean
        get() = toggleGroup != null
    var toggleGroup: TouchableToggleGroup? = null
    var isStartTouchListening: Boolean = false
    var touchObserver: (Observer<Any>)? = null


    /**
     * Dirty flag for layoutM44, raised by the size and layout setters and cleared by updateLayout,
     * so the matrix is rebuilt lazily on the next updateCollider.
     */
    private var needUpdateLayoutM44 = true
    override var isDownAtStart: Boolean = false
        set(value) {
            field = value
        }
    override var isOver: Int = 0
    override var size: Vec2F = Vec2F(1f,1f)
        set(value) {
            // An unchanged width and height does not force a layout rebuild.
            if(field.data[0] != value.data[0] ||field.data[1] != value.data[1]){
                needUpdateLayoutM44 = true
            }
            field = value
        }
    override var totalClicks: Int = 0
    override var clicks: Int = 0
    var clickAction: (()->Any?)? = null
    var selectAction: (()->Any)? = null
    var deselectAction: (()->Any)? = null
    override var layout: FloatArray
        get() = _layout
        set(value) {
            // Arrays with fewer than five values are ignored entirely. Otherwise the array is
            // always replaced, and the rebuild flag is raised if any of the first five entries
            // differ.
            if (value.size >= 5) {
                if (_layout[0] != value[0]) {
                    needUpdateLayoutM44 = true
                } else if (_layout[1] != value[1]) {
                    needUpdateLayoutM44 = true
                } else if (_layout[2] != value[2]) {
                    needUpdateLayoutM44 = true
                } else if (_layout[3] != value[3]) {
                    needUpdateLayoutM44 = true
                } else if (_layout[4] != value[4]) {
                    needUpdateLayoutM44 = true
                }
                _layout = value
            }
        }

    // identity matrix
    override var layoutM44: Matrix44F = Matrix44F(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    set(value) {
        field = value
    }

    override var isDisabled: Boolean = false
    set(value) {
        field = value
        // Clearing hover, press and click state means a gesture in progress cannot finish as a
        // click.
        if (field){
            isOver = 0
            clicks = 0
            isDownAtStart = false
        }
    }
    override var isRaycastVisible: Boolean = true
    set(value) {
        field = value
        if (!isRaycastVisible) {
            isOver = 0
            isDownAtStart = false
            clicks = 0
        }
    }

    /**
     * Six screen-space x,y pairs written by updateCollider: corners v0,v1,v2 at indices 0–5 and
     * v0,v2,v3 at 6–11, splitting the quad into two triangles along the v0–v2 diagonal.
     */
    override var collider2D: FloatArray = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f)

    /**
     * Scratch arrays reused across calls; triangleBuffer holds one triangle's six values followed
     * by the test point.
     */
    private var projectionMatrix44: FloatArray = ABC_3D.I.m44_identity(null)
    private var cameraMatrix44: FloatArray = ABC_3D.I.m44_identity(null)
    private var modelMatrix44: FloatArray = ABC_3D.I.m44_identity(null)
    private var viewportPoint: FloatArray = ABC_3D.I.m41_identity(null)
    private var layoutVector5: FloatArray = ABC_3D.I.m51_identity(null)
    private var sizeVector2: FloatArray = ABC_3D.I.m21_identity(null)
    private var triangleBuffer: FloatArray = ABC_3D.I.m81_identity(null)
    override fun updateCollider(projectionMatrix: Matrix44F, cameraview: Matrix44F, size: Vec2F) {
        // Assigning size may raise the rebuild flag, so it must happen before the flag check
        // below.
        this.size = size
        if(needUpdateLayoutM44){
            updateLayout(size)
        }
        // Corners are centred on the quad's origin; for w=2, h=1 they are (1,0.5), (1,-0.5),
        // (-1,-0.5), (-1,0.5) for v0 to v3.
        val w =  size.data[0]
        val h = size.data[1]
        //四个点
        //v0,v1
        //v3,v2
        val v0 = floatArrayOf(w/2,h/2,0f,1f)
        val v1 = floatArrayOf(w/2,-h/2,0f,1f)
        val v2 = floatArrayOf(-w/2,-h/2,0f,1f)
        val v3 = floatArrayOf(-w/2,h/2,0f,1f)

        updateByMatrix44F(projectionMatrix44, projectionMatrix)
        updateByMatrix44F(cameraMatrix44,cameraview)
        // layoutM44 is copied into modelMatrix44 here, so the projection uses layoutM44 even when
        // it was assigned from outside rather than built by updateLayout.
        updateByMatrix44F(modelMatrix44, layoutM44)

        updateByFloatArray(viewportPoint, v0)
        // Each corner goes through m41_viewport with the three matrices, with viewportPoint
        // serving as both input and output; only its first two components are copied into
        // collider2D.
        ABC_3D.I.m41_viewport(viewportPoint,projectionMatrix44,cameraMatrix44,
            modelMatrix44,viewportPoint)
        // v0 is stored twice because it is the first vertex of both triangles.
        updateByFloatArray(collider2D, viewportPoint, 0, 0, 2)
        updateByFloatArray(collider2D,viewportPoint,6,0,2)

        updateByFloatArray(viewportPoint, v1)
        ABC_3D.I.m41_viewport(viewportPoint,projectionMatrix44,cameraMatrix44,
            modelMatrix44,viewportPoint)
        updateByFloatArray(collider2D, viewportPoint, 2, 0, 2)

        updateByFloatArray(viewportPoint, v2)
        ABC_3D.I.m41_viewport(viewportPoint,projectionMatrix44,cameraMatrix44,
            modelMatrix44,viewportPoint)
        updateByFloatArray(collider2D, viewportPoint, 4, 0, 2)
        updateByFloatArray(collider2D,viewportPoint,8,0,2)

        updateByFloatArray(viewportPoint, v3)
        ABC_3D.I.m41_viewport(viewportPoint,projectionMatrix44,cameraMatrix44,
            modelMatrix44,viewportPoint)
        updateByFloatArray(collider2D, viewportPoint, 10, 0, 2)
    }

    override fun updateLayout(size: Vec2F) {
        needUpdateLayoutM44 = false
        // Only the first five layout values are used. They are passed with the size to m44_layout,
        // whose result lands in modelMatrix44 and is then copied into layoutM44.
        updateByFloatArray(layoutVector5, _layout, 0, 0, 5)
        updateByVec2F(sizeVector2, size)
        ABC_3D.I.m44_layout(layoutVector5, sizeVector2, modelMatrix44)
        updateByFloatArray(layoutM44, modelMatrix44)
    }

    override fun raycast(x: Float, y: Float): Boolean {
        var result = false
        updateByFloatArray(triangleBuffer, collider2D, 0 ,0 , 6)
        // The touch point goes after the triangle, at indices 6–7.
        updateByFloatArray(triangleBuffer, floatArrayOf(x,y), 6 ,0 , 2)
        val rt = ABC_3D.I.triangle_contains_point(triangleBuffer)
        // A positive result from triangle_contains_point counts as a hit; anything else falls
        // through to the second triangle.
        if (rt > 0) return true

        // The second triangle overwrites only the first six slots, so the touch point written
        // earlier stays in place.
        updateByFloatArray(triangleBuffer, collider2D, 0 ,6 , 6)
        val rt1 = ABC_3D.I.triangle_contains_point(triangleBuffer)
        if (rt1 > 0) return true

        return result
    }

    fun setToggle(isToggle: Boolean){
        toggleFlag = isToggle
    }
    fun setToggled(isToggled: Boolean){
        toggledFlag = isToggled
    }
    fun startTouchListening(lifecicleOwner: LifecycleOwner? = null) {
        // Prevents a second observer from being registered by repeated calls.
        if (isStartTouchListening) return
        isStartTouchListening = true
        val touchObserver = Observer<Any> {
            if (!isRaycastVisible) return@Observer
            if (isDisabled) return@Observer
            val event = (it as MotionEvent)
            // Multi-touch events are dropped, so pinch gestures never produce clicks.
            if (event.pointerCount != 1) return@Observer
            val inRegion = raycast(event.x.viewportX(), event.y.viewportY())
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    if (isToggled) return@Observer
                    clicks = 0
                    isDownAtStart = inRegion
                    isOver = if (inRegion) 1 else 0
                    return@Observer
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isToggled) return@Observer
                    // Leaving the quad disarms the press for the rest of the gesture. Moving back
                    // in restores isOver but not isDownAtStart, so the release will not click.
                    if (!inRegion) isDownAtStart = false
                    isOver = if (inRegion) 1 else 0
                    return@Observer
                }
                MotionEvent.ACTION_UP -> {
                    if (isToggled) return@Observer
                    // A click needs both a press that started inside and a release while still
                    // over the quad.
                    if (isOver > 0 && isDownAtStart) {
                        clicks = 1
                    }
                    isOver = 0
                    isDownAtStart = false
                       if (clicks > 0) {
                           clicks = 0
                           // Bumping totalClicks flips isSelected, so the branch below sees the
                           // new state: an odd count runs selectAction, an even one runs
                           // deselectAction.
                           totalClicks = totalClicks.plus(1)
                           clickAction?.invoke()
                           if(isSelected){
                               selectAction?.invoke()
                               if(isToggle){
                                   // Other selected members are deselected by bumping their click
                                   // count; only GLTouchableQuad members get their deselectAction
                                   // run.
                                   toggleGroup?.other?.forEach {
                                       if(it != this && it.isSelected){
                                           it.totalClicks = it.totalClicks.plus(1)
                                           (it as? GLTouchableQuad)?.deselectAction?.invoke()
                                       }
                                   }
                               }
                           }else{
                               deselectAction?.invoke()
                           }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Cancel resets state even when toggled, unlike the other actions.
                    clicks = 0
                    isOver = 0
                    isDownAtStart = false
                }
            }
            return@Observer
        }
        this.touchObserver = touchObserver
        // Registration and removal are both posted to the main looper, so they run on the main
        // thread in posting order; a stop right after a start removes the observer after it was
        // added.
        Handler(Looper.getMainLooper()).post {
            lifecicleOwner?.let {
                LiveSignal.get(TouchSignals.ALL.value).observe(lifecicleOwner, touchObserver)
            } ?: LiveSignal.get(TouchSignals.ALL.value).observeForever(touchObserver)
        }
    }

    fun stopTouchListening() {
        if (!isStartTouchListening) return
        touchObserver?.let {
            Handler(Looper.getMainLooper()).post {
                LiveSignal.get(TouchSignals.ALL.value).removeObserver(it)
            }
            touchObserver = null
        }
        isStartTouchListening = false
    }
}
