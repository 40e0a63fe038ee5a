package geometry

/**
 * Crossing of two lines in the (x, z) plane, each given by its x at two depths: line a runs from
 * (a0, z0) to (a1, z1), line b from (b0, z0) to (b1, z1).
 */
object LineIntersect {
    /** The crossing point as (x, z), or null when the lines are parallel. */
    fun intersect(z0: Float, a0: Float, a1: Float, z1: Float, b0: Float, b1: Float): Pair<Float, Float>? {
        // d is the difference of the two lines' x changes from z0 to z1; zero means they run
        // parallel.
        val d = (a1 - a0) - (b1 - b0)
        if (d == 0f) return null
        // t is the fraction of the way from z0 to z1 and is not limited to 0..1. Example: a from 0
        // to 10, b from 10 to 0 gives d = 20, t = 0.5 and x = 5.
        val t = (b0 - a0) / d
        return Pair(a0 + (a1 - a0) * t, z0 + (z1 - z0) * t)
    }
}
