package random

import util.RandomUtil

/** A random element of a non-empty array. */
fun <T> pickItem(items: Array<T>): T = RandomUtil.randomOf(items)

/**
 * The list form; an empty list throws NoSuchElementException.
 */
fun <T> pickItem(items: List<T>): T = items.random()
