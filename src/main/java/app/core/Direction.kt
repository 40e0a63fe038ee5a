package app.core

/**
 * Facing directions of a character: 1 faces left, 2 faces right.
 */
object Direction {
    fun nameOf(direction: Int): String = when (direction) {
        1 -> "left"
        2 -> "right"
        else -> "unknown($direction)"
    }

    /**
     * Any value other than 1, including an invalid one, becomes 1 (left).
     */
    fun flip(direction: Int): Int = if (direction == 1) 2 else 1
}
