package random

import kotlin.random.Random

/** Draws ints below a bound, never one of the last [memory] draws while the bound leaves others. */
class NonRepeatingRandom(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    fun nextInt(until: Int): Int {
        val free = (0 until until).filter { it !in recent }
        // When every value below the bound is recent (memory 3, until 2), any value may repeat.
        val value = if (free.isEmpty()) Random.nextInt(until) else free.random()
        recent.addLast(value)
        while (recent.size > memory) recent.removeFirst()
        return value
    }
}
