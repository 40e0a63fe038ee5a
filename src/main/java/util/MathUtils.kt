package util

import kotlin.random.Random

/**
 * Facing helpers. A direction is 1 (facing left, toward -x) or 2 (facing right, toward +x).
 */
object MathUtils {
    /** -1 for direction 1, 1 for direction 2. */
    fun sign(direction: Int): Int = if (direction == 2) 1 else -1
    /**
     * Any value other than 2, 0 or 3 included, counts as facing left.
     */
    fun directionSign(direction: Int): Float = sign(direction).toFloat()

    /** The other way: 1 <-> 2. */
    fun flip(direction: Int): Int = 3 - direction

    /** The direction of a sign or an x difference: 2 for positive, 1 otherwise. */
    fun signToDirection(sign: Int): Int = if (sign > 0) 2 else 1
    /**
     * A dx of exactly 0 gives 1, facing left.
     */
    fun directionOf(dx: Float): Int = if (dx > 0f) 2 else 1

    /**
     * Same result as flip for 1 and 2; any other value gives 2.
     */
    fun oppositeDirection(direction: Int): Int = if (direction == 2) 1 else 2

    /** True for the depth kinds 3 (away) and 4 (toward the viewer): the kinds that change level. */
    fun isValid(kind: Int): Boolean = kind == 3 || kind == 4

    /** The side behind a facing direction, as a direction value: the way back. */
    fun sideIndex(direction: Int): Int = if (direction == 2) 1 else 2

    /** 1-based index of a direction in lists kept as (direction 2, direction 1). */
    fun directionIndex(direction: Int): Int = if (direction == 2) 1 else 2

    /**
     * Values other than 1 and 2 print as their number.
     */
    fun name(direction: Int): String = when (direction) {
        1 -> "left"
        2 -> "right"
        else -> direction.toString()
    }

    /**
     * Each direction has an even chance.
     */
    fun randomDirection(): Int = if (Random.nextBoolean()) 1 else 2
}
