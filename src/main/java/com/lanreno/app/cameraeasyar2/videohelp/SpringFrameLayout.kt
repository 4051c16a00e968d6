/*
 * Lets the user drag the layout by changing its translation, with rubber-band resistance that
 * grows with distance, then animates it back to the origin on release. Touch events move state
 * from DEFAULT to DRAG to INERTIA and back. x0 and y0 hold the last raw pointer position within
 * one gesture. Every position change is broadcast through postValue under UPDATE_POSITION.
 */
package com.lanreno.app.cameraeasyar2.videohelp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.FrameLayout

import com.lanreno.app.animations.Ease
import com.lanreno.app.animations.EaseInterpolator
import com.lanreno.app.postValue

import kotlin.math.abs
import kotlin.math.min

class SpringFrameLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attributeSet, defStyle) {

    companion object {
        val UPDATE_POSITION = "SpringFrameLayout.UPDATE_POSITION"
    }

    /**
     * Null outside a gesture, so the first MOVE after a release measures a zero delta instead of a
     * jump.
     */
    var x0: Float? = null
    var y0: Float? = null
    var rubberSize: Float = 50f
    var state: State = State.DEFAULT

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        e ?: return false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Cancels a running return animation, so the drag continues from wherever the view
                // sits now.
                stopInertia()
                state = State.DRAG
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                x0 = null
                y0 = null
                if (abs(translationX) > 0 || abs(translationY) > 0) {
                    state = State.INERTIA
                    startInertia()
                } else {
                    state = State.DEFAULT
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw screen coordinates are used because e.x and e.y are relative to the view,
                // which itself moves with the translation.
                val rawX = e.rawX
                val rawY = e.rawY
                val lx0 = this.x0 ?: rawX
                val ly0 = this.y0 ?: rawY
                val dx = (rawX - lx0)
                val dy = (rawY - ly0)
                this.x0 = rawX
                this.y0 = rawY

                // Damp the movement the further the view is dragged from its origin
                val kX = 1f*min(1f, rubberSize/Math.max(1f, abs(this.translationX)))
                val kY = 1f*min(1f, rubberSize/Math.max(1f, abs(this.translationY)))
                val rvx = dx*kX
                val rvy = dy*kY

                translationX += rvx
                translationY += rvy
                Log.w("spring", "state: $state, e.x/y: ${e.x.toInt()}/${e.y.toInt()}, e.RawX/Y: ${e.rawX.toInt()}/${e.rawY.toInt()}, rvx/y: ${rvx.toString().padStart(4, '0')}/${rvy.toString().padStart(4, '0')}")
                postValue(UPDATE_POSITION, this)
            }
        }
        // Consuming every event keeps MOVE and UP arriving after DOWN.
        return true
    }

    @SuppressLint("NewApi")
    fun startInertia() {
        this.clearAnimation()
        // On KitKat and below, the return animation posts no per-frame updates.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.animate()
                ?.setDuration(500)
                ?.translationX(0f)
                ?.translationY(0f)
                ?.setInterpolator(EaseInterpolator(Ease.QUAD_OUT))
                ?.withEndAction {
                    // Runs only when the animation completes, so a cancel from stopInertia leaves
                    // state as ACTION_DOWN set it.
                    state = State.DEFAULT
                }
        } else {
            this.animate()
                ?.setDuration(500)
                ?.translationX(0f)
                ?.translationY(0f)
                ?.setInterpolator(EaseInterpolator(Ease.QUAD_OUT))
                ?.withEndAction {
                    state = State.DEFAULT
                }?.setUpdateListener {
                    postValue(UPDATE_POSITION, this)
                }
        }
    }

    fun stopInertia() {
        this.clearAnimation()
        this.animate().cancel()
    }

    enum class State {
        DEFAULT,
        DRAG,
        INERTIA

    }
}
