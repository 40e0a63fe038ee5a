// Stand-in for the engine's event listener (rs.core.event): the outside 2-D engine is not in this repo.
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
