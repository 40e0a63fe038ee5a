package rng

import util.FloatRange
import util.randomFloat

/** A uniformly drawn float in [min, max). */
fun randomBetween(min: Float, max: Float): Float = randomFloat(min, max)

/** A uniformly drawn float in the range. */
fun randomInRange(range: FloatRange): Float = range.random()

/** A uniformly drawn whole number in the range. */
fun randomLong(range: FloatRange): Long = range.random().toLong()
