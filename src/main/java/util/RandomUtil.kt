package util

import kotlin.random.Random

/** A uniformly drawn float in [min, max). */
fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)
