package util

import random.WeightedRandom
import kotlin.random.Random

/** A random element of [items], or null when there is none. */
fun <T> pickRandom(items: Array<T>): T? = if (items.isEmpty()) null else items[Random.nextInt(items.size)]

object RandomUtil {
    /** A uniformly drawn float in [min, max). */
    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /** A random element of a non-empty array. */
    fun <T> randomOf(items: Array<T>): T = items[Random.nextInt(items.size)]
    fun <T> randomElement(items: Array<T>): T = randomOf(items)
    fun <T> of(items: Array<T>): T = randomOf(items)

    /** A uniformly drawn float in [0, 1). */
    fun nextFloat(): Float = Random.nextFloat()

    /** Runs one of the actions, each chosen with its weight's share of the weights' sum. */
    fun chooseWeighted(vararg choices: Pair<Float, () -> Unit>) {
        // Weights need not sum to 1: with 1f and 3f the second action runs three times in four.
        WeightedRandom(arrayOf(*choices)).next().invoke()
    }
    /**
     * Same name as the top-level pickRandom, but it runs one weighted action and returns nothing.
     */
    fun pickRandom(vararg choices: Pair<Float, () -> Unit>) = chooseWeighted(*choices)
}

