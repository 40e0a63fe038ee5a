package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2-D vector (x, y) kept in a float array. The array is handed out as is, so a write through
 * any of its accessors changes the vector. Arithmetic returns a new vector; normalize and
 * scaleBy change this one.
 */
class Vector2 private constructor(private val a: FloatArray) {
    constructor() : this(0f, 0f)
    constructor(v: Float) : this(v, v)
    constructor(x: Float, y: Float) : this(floatArrayOf(x, y))
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
    /**
     * Copies the array, so the new vector shares nothing with other.
     */
    constructor(other: Vector2) : this(other.a.copyOf())

    // Callers read the array under several names; the properties get other JVM names so that
    // the get-functions of the same names can stand beside them.
    @get:JvmName("dataArray")
    val data: FloatArray get() = a
    @get:JvmName("coordsArray")
    val coords: FloatArray get() = a
    @get:JvmName("valuesArray")
    val values: FloatArray get() = a

    fun data(): FloatArray = a
    fun coords(): FloatArray = a
    fun values(): FloatArray = a
    fun getData(): FloatArray = a
    fun getCoords(): FloatArray = a
    fun getValues(): FloatArray = a
    fun toArray(): FloatArray = a

    fun x(): Float = a[0]
    val x: Float get() = a[0]

    operator fun get(i: Int): Float = a[i]
    operator fun set(i: Int, v: Float) {
        a[i] = v
    }

    operator fun plus(o: Vector2): Vector2 = Vector2(a[0] + o.a[0], a[1] + o.a[1])
    operator fun minus(o: Vector2): Vector2 = Vector2(a[0] - o.a[0], a[1] - o.a[1])
    operator fun times(f: Float): Vector2 = Vector2(a[0] * f, a[1] * f)
    fun mulEach(o: Vector2): Vector2 = Vector2(a[0] * o.a[0], a[1] * o.a[1])

    /** This vector turned by [angle] radians. */
    fun rotate(angle: Float): Vector2 {
        val c = cos(angle)
        val s = sin(angle)
        // (1, 0) turned by π/2 gives (0, 1), up to rounding. The result is new; this vector is
        // unchanged.
        return Vector2(a[0] * c - a[1] * s, a[0] * s + a[1] * c)
    }

    fun lengthSquared(): Float = a[0] * a[0] + a[1] * a[1]
    fun length(): Float = sqrt(lengthSquared())

    /** Scales this vector to length 1; a zero vector stays zero. */
    fun normalize(): Vector2 {
        val l = length()
        // A zero length would divide by zero and give NaN, so a zero vector is left as it is.
        if (l > 0f) scaleBy(1f / l)
        return this
    }

    /**
     * Copies first, because normalize changes the vector it is called on.
     */
    fun normalized(): Vector2 = Vector2(this).normalize()

    /**
     * In place, returning this so calls can chain.
     */
    fun scaleBy(f: Float): Vector2 {
        a[0] *= f
        a[1] *= f
        return this
    }

    /**
     * Both read the live array. A vector changed while it is a key in a hash map or set is no
     * longer found there.
     */
    override fun equals(other: Any?): Boolean = other is Vector2 && a.contentEquals(other.a)
    override fun hashCode(): Int = a.contentHashCode()
    override fun toString(): String = "(${a[0]}, ${a[1]})"
}
