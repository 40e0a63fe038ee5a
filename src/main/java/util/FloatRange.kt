package util

/** A range of floats from [min] to [max]. */
class FloatRange(val min: Float, val max: Float) {
    /** A uniformly drawn value in [min, max). */
    fun random(): Float = RandomUtil.range(min, max)
}
