package random

import util.FloatRange

/** A uniformly drawn float in the range. */
fun randomInRange(range: FloatRange): Float = range.random()

/** A uniformly drawn whole number in the range. */
fun randomLong(range: FloatRange): Long = range.random().toLong()
