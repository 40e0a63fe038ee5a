package math

import geom.Vector2
import util.FloatRange
import kotlin.math.PI

/** Float helpers for ramps, ranges and angles. */
object MathUtil {
    /** The object itself, for callers that reach the helpers through an instance. */
    val instance: MathUtil get() = this

    fun clamp(v: Float, min: Float, max: Float): Float = if (v < min) min else if (v > max) max else v

    fun distance(a: Vector2, b: Vector2): Float = (a - b).length()

    /** Where [v] lies from [a] (0) to [b] (1), not clamped. */
    fun normalize(v: Float, a: Float, b: Float): Float = (v - a) / (b - a)

    /** Where [v] lies from [a] (0) to [b] (1), clamped to 0..1. */
    fun inverseLerp(v: Float, a: Float, b: Float): Float = clamp(normalize(v, a, b), 0f, 1f)

    /** [v] mapped linearly from [inMin]..[inMax] onto [outMin]..[outMax], not clamped. */
    fun map(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (outMax - outMin) * normalize(v, inMin, inMax)

    /** Hermite 0..1 step of [x] between [edge0] and [edge1]. */
    fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = inverseLerp(x, edge0, edge1)
        // t = 0.5 gives 0.5; t = 0.25 gives 0.15625. The slope is zero at both ends.
        return t * t * (3f - 2f * t)
    }

    /** The angle [t] of the way from [a] to [b] (radians), along the shorter arc. */
    fun lerpAngle(a: Float, b: Float, t: Float): Float {
        val twoPi = (2 * PI).toFloat()
        // Kotlin's % keeps the dividend's sign, so d lies within ±2π before it is folded into ±π.
        // Example: a = 0.1, b = 6.2 gives d ≈ −0.18, turning back across zero.
        var d = (b - a) % twoPi
        if (d > PI) d -= twoPi else if (d < -PI) d += twoPi
        return a + d * t
    }

    /** Area under the straight line from [a] to [b] (x is time, y is speed): the distance covered. */
    fun integrate(a: Vector2, b: Vector2): Float = (b[0] - a[0]) * (a[1] + b[1]) / 2f

    fun floatPair(min: Float, max: Float): FloatRange = FloatRange(min, max)

    /** The value [t] of the way (0..1) through [range]. */
    fun valueInRange(range: FloatRange, t: Float): Float = range.min + (range.max - range.min) * t
}
