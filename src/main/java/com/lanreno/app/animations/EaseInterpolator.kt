/*
 * Maps a fraction through a curve chosen by Ease: getInterpolation works in Double, picks the
 * curve by a when over every Ease value and converts back to Float. Most IN curves are written
 * out, and the companion builds their OUT and IN_OUT variants through outOf and inOutOf; bounce
 * starts instead from its OUT curve.
 */
package com.lanreno.app.animations

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Maps the animation fraction through the curve of the given Ease. Every curve gives 0 at 0 and 1
 * at 1; BACK and ELASTIC overshoot in between.
 */
class EaseInterpolator(private val ease: Ease) : Interpolator {

  override fun getInterpolation(input: Float): Float {
    val t = input.toDouble()
    return when (ease) {
      Ease.LINEAR -> t
      Ease.SIN_IN -> 1 - cos(t * PI / 2)
      Ease.SIN_OUT -> sin(t * PI / 2)
      Ease.SIN_IN_OUT -> -(cos(PI * t) - 1) / 2
      Ease.QUAD_IN -> t.pow(2)
      Ease.QUAD_OUT -> outOf(t) { it.pow(2) }
      Ease.QUAD_IN_OUT -> inOutOf(t) { it.pow(2) }
      Ease.CUBIC_IN -> t.pow(3)
      Ease.CUBIC_OUT -> outOf(t) { it.pow(3) }
      Ease.CUBIC_IN_OUT -> inOutOf(t) { it.pow(3) }
      Ease.QUART_IN -> t.pow(4)
      Ease.QUART_OUT -> outOf(t) { it.pow(4) }
      Ease.QUART_IN_OUT -> inOutOf(t) { it.pow(4) }
      Ease.QUINT_IN -> t.pow(5)
      Ease.QUINT_OUT -> outOf(t) { it.pow(5) }
      Ease.QUINT_IN_OUT -> inOutOf(t) { it.pow(5) }
      Ease.EXP_IN -> expIn(t)
      Ease.EXP_OUT -> outOf(t, ::expIn)
      Ease.EXP_IN_OUT -> inOutOf(t, ::expIn)
      Ease.CIRC_IN -> circIn(t)
      Ease.CIRC_OUT -> outOf(t, ::circIn)
      Ease.CIRC_IN_OUT -> inOutOf(t, ::circIn)
      Ease.BACK_IN -> backIn(t)
      Ease.BACK_OUT -> outOf(t, ::backIn)
      Ease.BACK_IN_OUT -> inOutOf(t, ::backIn)
      Ease.ELASTIC_IN -> elasticIn(t)
      Ease.ELASTIC_OUT -> outOf(t, ::elasticIn)
      Ease.ELASTIC_IN_OUT -> inOutOf(t, ::elasticIn)
      Ease.BOUNCE_IN -> 1 - bounceOut(1 - t)
      Ease.BOUNCE_OUT -> bounceOut(t)
      Ease.BOUNCE_IN_OUT -> inOutOf(t) { 1 - bounceOut(1 - it) }
    }.toFloat()
  }

  companion object {
    // An OUT curve is its IN curve played backwards; IN_OUT plays IN over the first half and OUT
    // over the second.
    private fun outOf(t: Double, easeIn: (Double) -> Double) = 1 - easeIn(1 - t)

    private fun inOutOf(t: Double, easeIn: (Double) -> Double) =
      if (t < 0.5) easeIn(t * 2) / 2 else 1 - easeIn((1 - t) * 2) / 2

    private fun expIn(t: Double) = if (t <= 0.0) 0.0 else 2.0.pow(10 * t - 10)

    private fun circIn(t: Double) = 1 - sqrt(1 - t * t)

    private fun backIn(t: Double): Double {
      val s = 1.70158
      // With s = 1.70158, t = 0.5 gives 0.25 * (1.35079 - 1.70158) ≈ -0.088, so the curve dips
      // below 0 before reaching 1 at t = 1.
      return t * t * ((s + 1) * t - s)
    }

    /**
     * The envelope 2^(10t-10) grows toward 1 while the sine repeats every 0.3 of t; the ends are
     * returned unchanged, so 0 and 1 come out exact.
     */
    private fun elasticIn(t: Double) =
      if (t <= 0.0 || t >= 1.0) t else -(2.0.pow(10 * t - 10)) * sin((t * 10 - 10.75) * (2 * PI / 3))

    private fun bounceOut(t: Double): Double {
      val n = 7.5625
      val d = 2.75
      return when {
        // Four parabolas share the factor n = d², so the first reaches 1 at t = 1/d; each later
        // arc starts and ends at 1 and dips only to 0.75, 0.9375 and 0.984375.
        t < 1 / d -> n * t * t
        t < 2 / d -> (t - 1.5 / d).let { n * it * it + 0.75 }
        t < 2.5 / d -> (t - 2.25 / d).let { n * it * it + 0.9375 }
        else -> (t - 2.625 / d).let { n * it * it + 0.984375 }
      }
    }
  }
}
