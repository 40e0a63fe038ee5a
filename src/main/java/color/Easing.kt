package color

import math.MathUtil

/** Ramps for fading colours in and out. */
object Easing {
    /** 0 before [start], rising linearly to 1 over [duration] seconds, then 1. */
    fun fadeIn(t: Float, start: Float, duration: Float): Float = MathUtil.inverseLerp(t, start, start + duration)
}
