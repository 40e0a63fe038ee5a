package random

import kotlin.random.Random

/** One chance in n + 1: Chance(1) is a coin flip. */
class Chance(private val n: Int) {
    /**
     * Draws 0 to n: n = 3 gives 1 in 4, n = 0 always true.
     */
    fun roll(): Boolean = Random.nextInt(n + 1) == 0
}
