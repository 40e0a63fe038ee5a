package extensions

import util.RandomUtil

/** A random element of a non-empty array. */
fun <T> Array<T>.randomElement(): T = RandomUtil.randomOf(this)
