package random

import kotlin.random.Random

/** Draws one of [items] with probability proportional to its weight (the pair's first). */
class WeightedRandom<T>(private val items: Array<Pair<Float, T>>) {
    fun next(): T {
        // Weights 1 and 3: r lies in [0, 4); r below 1 picks the first, otherwise the second.
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((w, item) in items) {
            if (r < w) return item
            r -= w
        }
        return items.last().second
    }
}
