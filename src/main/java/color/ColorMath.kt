package color

import math.Color

/**
 * Operations on colour transforms: 8 floats, the red, green, blue and alpha multipliers, then their
 * offsets (0 to 1 each).
 */
object ColorMath {
    /** A transform that keeps the colours and multiplies alpha. */
    fun alphaTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst)
    }

    /** A copy of [ct] whose multipliers are multiplied by the colour's red, green, blue and alpha. */
    fun multiply(ct: FloatArray, color: Color): FloatArray {
        val r = ct.copyOf()
        // Only the four multipliers are scaled; the four offsets are copied unchanged.
        for (i in 0 until 4) r[i] *= color.components[i]
        return r
    }

    /** Moves the colour multipliers of [ct] toward the 0xRRGGBB [color] by [amount] (0 to 1), in place. */
    fun tint(ct: FloatArray, color: Int, amount: Float) {
        for (i in 0 until 3) {
            // i = 0, 1, 2 take red (bits 16–23), green, then blue. Alpha is untouched. With amount
            // 0.5 and a channel of 0, that multiplier halves.
            val c = ((color shr (16 - 8 * i)) and 0xff) / 255f
            ct[i] *= 1f - amount + amount * c
        }
    }
}
