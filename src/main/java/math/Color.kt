package math

/** A colour as red, green, blue and alpha, each from 0 to 1. */
class Color(r: Float, g: Float, b: Float, a: Float) {
    /**
     * Index order r, g, b, a; ColorMath.multiply reads indices 0 to 3 in that order.
     */
    val components: FloatArray = floatArrayOf(r, g, b, a)
}
