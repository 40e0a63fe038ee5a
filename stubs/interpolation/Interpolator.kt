// Stand-in for the engine's interpolator (interpolation.Interpolator): piecewise linear through its points
// (sorted by x), held constant beyond the first and the last.
package interpolation

class Interpolator(points: Array<InterpolationPoint>) {
    private val points = points.sortedBy { it.x }

    fun interpolate(x: Float): Float {
        val first = points.first()
        if (x <= first.x) return first.y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (x <= b.x) return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return points.last().y
    }
}
