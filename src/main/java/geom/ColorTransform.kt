package geom

/**
 * A 3-vector (x, y, z) kept in a float array: a world point or a velocity. The array is handed
 * out as is, so a write through it changes the vector. Arithmetic returns a new vector.
 */
class ColorTransform private constructor(@get:JvmName("values_") val values: FloatArray) {
    /**
     * All three components set to v.
     */
    constructor(v: Float) : this(floatArrayOf(v, v, v))
    constructor(x: Float, y: Float, z: Float) : this(floatArrayOf(x, y, z))

    /**
     * The property's getter is named values_ on the JVM so these two functions can keep their
     * names. Both return the live array, not a copy.
     */
    fun values(): FloatArray = values
    fun getValues(): FloatArray = values

    operator fun get(i: Int): Float = values[i]
    operator fun set(i: Int, v: Float) {
        values[i] = v
    }

    /**
     * Operators build new vectors; set is the only call here that changes one in place.
     */
    operator fun plus(o: ColorTransform): ColorTransform =
        ColorTransform(this[0] + o[0], this[1] + o[1], this[2] + o[2])
    operator fun minus(o: ColorTransform): ColorTransform =
        ColorTransform(this[0] - o[0], this[1] - o[1], this[2] - o[2])
    operator fun times(f: Float): ColorTransform = ColorTransform(this[0] * f, this[1] * f, this[2] * f)

    override fun toString(): String = "(${this[0]}, ${this[1]}, ${this[2]})"
}
