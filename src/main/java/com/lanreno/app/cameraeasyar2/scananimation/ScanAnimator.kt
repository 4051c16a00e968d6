/*
 * Runs a looping scan hint: a hand view glides and shrinks into place with a small jitter, and as
 * its collider point crosses the first QR image the second image is revealed through clip levels;
 * later the hand fades out and the first image fades back in. play builds an endlessly repeating
 * ValueAnimator whose update callback passes the 0..1 fraction to timeLine, which picks part1 or
 * part2. All state is shared in the companion object: the animator, the physics array carried from
 * frame to frame, and the view ids that play may replace. Offsets and durations are seconds within
 * one DURATION_SEC cycle.
 */
package com.lanreno.app.cameraeasyar2.scananimation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ClipDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lanreno.app.MyApp
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

class ScanAnimator {

    companion object {
        private var pt = 0.0
        /**
         * Holds the running animator, or null once it has been cancelled or has ended; play and
         * pause both act on this shared field.
         */
        var animator: ValueAnimator? = null
        var DURATION_SEC = 4.5

        var part1Offset = 0.0
        var part1Duration = 0.3
        /**
         * Copies part1Offset's value only when the object is initialised, so later changes to
         * part1Offset do not move this fade.
         */
        var part1OffsetFade = part1Offset
        var part1DurationFade = 0.2

        /**
         * The hand phase ends at 3.5 of 4.5 seconds, so timeLine switches to part2 at a fraction
         * of about 0.778.
         */
        var part2Offset = 3.5
        var part2Duration = 0.3

        /**
         * The first image and the shadow fade back in from 4.4 to 4.5 seconds, which is the end of
         * the cycle.
         */
        var part2OffsetFade = 4.4
        var part2DurationFade = 0.1

        /**
         * Each frame the position moves 10% of the way toward the eased target, and the carried
         * velocity loses half its value.
         */
        var levitationPositionLerp = 0.1
        var levitationSpeedLerp = 0.5
        var levitationAmplitude = 0.1
        /**
         * Persists across frames and cycles; part1 resets only x and y at the start of each cycle.
         */
        var physics = doubleArrayOf(0.0, 0.0, 0.0, 0.0) // x, y, vx, vy

        /**
         * The order matters: index 0 is the hand, 1 and 2 are the two QR images, and 3 is the
         * shadow.
         */
        var ids = intArrayOf(
            R.id.hand,
            R.id.animated_qr_1,
            R.id.animated_qr_2,
            R.id.qr_shadow
        )

        // convenience methods

        private fun norm2Sec(t: Double): Double {
           // For example, a fraction of 0.5 gives 2.25 seconds with the default duration.
           return t * DURATION_SEC
        }
        private fun normToNorm(t: Double, offsetNorm: Double, durationNorm: Double, norm: Boolean): Double {
            return sec2Norm(norm2Sec(t), norm2Sec(offsetNorm), norm2Sec(durationNorm), norm)
        }
        private fun normSecNorm(t: Double, offsetSec: Double, durationSec: Double, norm: Boolean): Double {
            return sec2Norm(norm2Sec(t), offsetSec, durationSec, norm)
        }
        // progress of sec within [offsetSec, offsetSec + durationSec], clamped to 0..1 if norm
        private fun sec2Norm(sec: Double, offsetSec: Double, durationSec: Double, norm: Boolean): Double {
            // Gives (sec - offsetSec) / durationSec, so durationSec must not be zero; for example,
            // 1.0 s with offset 0 and duration 0.3 gives 3.33, which the clamp turns into 1.
            val ret = (1.0/durationSec)*sec - (1.0/durationSec)*offsetSec
            if (norm) return min(1.0, max(0.0, ret))
            return ret
        }

        private fun handScaleY(t:Double, offsetScale: Double, amplitudeScale: Double): Double {
            // As progress goes from 0 to 1, cosArg falls from 1 to 0, so the scale eases from
            // offset+amplitude down to offset; with 0.7 and 0.6 that is 1.3 down to 0.7.
            val cosArg = 0.5 + 0.5 * cos(normSecNorm(t, part1Offset, part1Duration, true) * PI)
            return offsetScale + amplitudeScale*cosArg
        }
        private fun handScaleX(t:Double, offsetScale: Double, amplitudeScale: Double): Double {
            val cosArg = 0.5 + 0.5 * cos(normSecNorm(t, part1Offset, part1Duration, true) * PI)
            return offsetScale + amplitudeScale*cosArg
        }

        // vertical offset easing from amplitudeY to 0 during part 1
        private fun handY(t: Double, amplitudeY: Double): Double {
            val cosArg = 0.5 + 0.5 * cos(normSecNorm(t, part1Offset, part1Duration, true) * PI)
            return amplitudeY * cosArg
        }

        // horizontal offset easing from amplitudeX to 0 during part 1
        private fun handX(t: Double, amplitudeX: Double): Double {
            // Uses a sin^4 ease: at progress 0.5, sin(PI/4)^4 = 0.25, so the hand still sits at
            // 0.75 of amplitudeX.
            val sinArg = sin(normSecNorm(t, part1Offset, part1Duration, true) * PI * 0.5)
            val pw = sinArg.pow(4.0)
            val popperX = amplitudeX * (1 - pw)
            return  popperX
        }

        private fun crossDisplayTiming(t: Double, offsetHandNorm: Double, durationHandNorm: Double): Double {
            // The hand's offset is expressed in units of its duration and subtracted from the
            // scaled part 1 progress, and the result is clamped to 0..1.
            val tSec63App = offsetHandNorm / durationHandNorm
            val tSec57App = min(1.0, max(0.0,
                normSecNorm(t, part1Offset, part1Duration, true) / durationHandNorm - tSec63App))
            return tSec57App
        }
        private fun crossDisplay(value: Double, left: ImageView, right: ImageView) {
                // These map the reveal onto the right image's width. For example, with left 200
                // and right 400, revealStart is -0.25 and the ratio is 0.5, so clamped becomes
                // value*0.5+0.25.
                val revealStart = (left.width - right.width) * .5 / right.width
                val visibleRatio = (left.width.toDouble() / right.width)

            // Returns without changing any clipping if either drawable is not a ClipDrawable.
            val p1Clip = left.drawable as? ClipDrawable ?: return
            val p2Clip = right.drawable as? ClipDrawable ?: return

            left.setAlpha((1f))
            right.setAlpha((1f))

            // The right image shows as soon as value is above 0 and hides only when value is
            // exactly 0. The left image hides only when value is exactly 1.
            if (value > 0 && right.visibility != View.VISIBLE) {
                right.setVisibility(View.VISIBLE)
            } else if( value == 0.0 && right.visibility == View.VISIBLE) {
                right.setVisibility(View.INVISIBLE)
            }

            if (value <  1 && left.visibility != View.VISIBLE) {
                left.setVisibility(View.VISIBLE)
            } else if( value == 1.0 && left.visibility == View.VISIBLE) {
                left.setVisibility(View.INVISIBLE)
            }

            val clamped = max(0.0, min(1.0, value * visibleRatio - revealStart))
            // ClipDrawable levels run from 0 to 10000. The left image shrinks as value grows,
            // while the right image grows with the remapped value.
            p1Clip.level = ((1.0 - value) * 10000).toInt()
            p2Clip.level = (clamped * 10000).toInt()
        }

        private fun crossFade(value: Double, left: ImageView, right: ImageView) {

            val p1Clip = left.drawable as? ClipDrawable ?: return
            val p2Clip = right.drawable as? ClipDrawable ?: return
            // Both images are left fully unclipped, so only their alphas vary; an image whose
            // alpha reaches exactly 0 becomes GONE.
            p1Clip.level = (10000)
            p2Clip.level = ((10000))
            left.setAlpha((value).toFloat())
            right.setAlpha(1f - value.toFloat())

            if (right.getAlpha() ==(0f)) {
               right.setVisibility(View.GONE)
            } else {
               right.setVisibility(View.VISIBLE)
            }
            if (left.getAlpha() ==(0f)) {
                left.setVisibility(View.GONE)
            } else {
                left.setVisibility(View.VISIBLE)
            }

        }

        private fun randomized(x: Double, y: Double, speedX: Double, speedY: Double, t: Double, amplitude: Double): DoubleArray {
            // Both random generators are seeded from the time, so the same t gives the same jitter
            // on every cycle. The angle seed is offset by 1000 so that it differs from the
            // magnitude seed.
            val random = Random((1000 * t).toInt()).nextDouble(-amplitude, amplitude)
            val randomDegrees = Random((1000 * t).toInt() + 1000).nextDouble(-PI, PI)
            val randomX = random * cos(randomDegrees)
            val randomY = random * sin(randomDegrees)
            // The new position is the old one plus the new velocity, and that velocity is what the
            // next frame carries forward.
            return doubleArrayOf(x + (speedX + randomX), y + (speedY + randomY), speedX + randomX, speedY + randomY)
        }

        private fun part1(t: Double, view: ViewGroup) {
            val h  = view.findViewById<View>(ids[0]) ?: return
            val p1 = view.findViewById<ImageView>(ids[1]) ?: return
            val p2 = view.findViewById<ImageView>(ids[2]) ?: return

            // The hand starts half the container's width to the right and 150 px up, then eases to
            // zero translation.
            val leftOffset = (view.width / 2).toDouble()
            val middleOffset = leftOffset
            var x = handX(t, middleOffset)
            var y = handY(t, -150.0)

            // start the levitation at the hand's target position
            if (t <= 0.01) {
                physics[0] = x
                physics[1] = y
            }

            physics = randomized(
                    physics[0] * (1 - levitationPositionLerp) + x *levitationPositionLerp,
                    physics[1] * (1 - levitationPositionLerp) + y *levitationPositionLerp,
                    physics[2] * (1 - levitationSpeedLerp),
                    physics[3] * (1 - levitationSpeedLerp),
                    t, levitationAmplitude
            )
            x = physics[0]
            y = physics[1]

            // Both axes use the same curve, so the hand scales uniformly from 1.3 to 0.7.
            var scaleX = handScaleX(t, 0.7, 0.6)
            var scaleY = handScaleX(t, 0.7, 0.6)
            h.scaleY = scaleX.toFloat()
            h.scaleX = scaleY.toFloat()
            h.translationX = x.toFloat()
            h.translationY = y.toFloat()


            // The hand fades in from 0 to 1 over the first 0.2 seconds.
            h.alpha = normSecNorm(t, part1OffsetFade, part1DurationFade, true).toFloat()

            val location = intArrayOf(0, 0)
            val locationQr = intArrayOf(0, 0)
            h.getLocationOnScreen(location)
            p1.getLocationOnScreen(locationQr)
            // How far the hand's collider point has moved across the first QR image

            val colliderPercentageLeft = 0.27395833333333336
            // This is how far past p1's left edge on screen the collider point lies, as a fraction
            // of p1's width. The point is a fixed fraction of the hand's width, scaled by scaleX.
            // f falls from 1 to 0 as the hand crosses; for example, trz 0.3 gives f 0.7.
            val trz = (location[0] + h.width * colliderPercentageLeft * scaleX - locationQr[0]) / p1.width
            val f = 1.0 - min(1.0, max(0.0, trz))
            crossDisplay(f, p1, p2)
        }


        private fun part2(t: Double, view: ViewGroup) {
            val h  = view.findViewById<View>(ids[0]) ?: return
            val p1: ImageView = view.findViewById(ids[1]) ?: return
            val p2 = view.findViewById<ImageView>(ids[2]) ?: return
            val shadow: ImageView = view.findViewById(ids[3]) ?: return

            // Fade out hand in parallel with animation start
            h.setAlpha((1.0 - normSecNorm(t, part2Offset, part2Duration, true)).toFloat())
            p2.setAlpha(h.getAlpha())

            val offsettedFade = normSecNorm(t, part2OffsetFade, part2DurationFade, true)
            p1.alpha = offsettedFade.toFloat()

            shadow.alpha = offsettedFade.toFloat()
            if (offsettedFade > 0) {
                p1.visibility = View.VISIBLE
                val p1Clip = p1.drawable as? ClipDrawable ?: return
                // Sets the level back to full so the whole first image shows, undoing the clipping
                // left by crossDisplay.
                p1Clip.level = (10000)
            }
        }

        fun timeLine(time: Double, view: ViewGroup) {
            // switch between the two parts of the animation
            if (time < part2Offset / DURATION_SEC) {
                part1(time, view)
            } else {
                part2(time, view)
            }
        }

        fun pause() {
            // Below KITKAT there is no pause, so the call does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) animator?.pause()
        }

        fun play(view:ViewGroup, idds: IntArray? = null, restart: Boolean = false) {
            // Passing null keeps the ids from the previous call.
            ids = idds ?: ids
            Log.w("scanim", "play isRunning: " + (animator?.isRunning) + " restart: " + restart + if (animator?.isRunning == true && !restart) " -> earlyExit" else "")
            // This may be called multiple times each frame
            if (!restart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && animator?.isPaused == true) animator?.resume()
            if (animator?.isRunning == true && !restart) return
            // Cancelling triggers the old listener, which sets animator to null, so the new
            // instance must be assigned only after this call.
            animator?.cancel()
            animator = ValueAnimator.ofFloat(0.0f, 1.0f)

            animator?.setDuration((DURATION_SEC * 1000).toLong())
            animator?.repeatCount = ValueAnimator.INFINITE
            animator?.addUpdateListener { valueAnimator ->
                val t = valueAnimator.animatedValue as? Float ?: return@addUpdateListener
                timeLine(t.toDouble(), view)
                // Every frame checks the current activity; if it is not CameraActivity, or there
                // is none, the animation cancels itself.
                val got = MyApp.currentActivity?.get()?.javaClass?.name
                val expected = CameraActivity::class.java.name
                if (expected != got) {
                    Log.w("scanim", "currentActivity: " + expected + " != " + got)
                    valueAnimator.cancel()
                }
            }

            animator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator?) {
                    super.onAnimationCancel(animation)
                    // Both cancel and end clear the shared field, so the next play builds a fresh
                    // animator.
                    animator = null
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    animator = null
                }
            })

            animator?.start()
        }
    }
}
