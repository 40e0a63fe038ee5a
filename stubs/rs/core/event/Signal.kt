// Stand-in for the engine's signal (rs.core.event): listeners are called in the order they were added;
// a listener added once is dropped after its first call; a listener is removed by the same object it was added with.
package rs.core.event

open class Signal {
    private class Entry(val key: Any, val once: Boolean, val call: (Any?) -> Unit)

    private val entries = ArrayList<Entry>()

    private fun put(key: Any, once: Boolean, call: (Any?) -> Unit) {
        entries.add(Entry(key, once, call))
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(listener: EventListener<*>): (Any?) -> Unit = { (listener as EventListener<Any?>).onEvent(it) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> call(block: (T) -> Unit): (Any?) -> Unit = { block(it as T) }

    fun addListener(listener: EventListener<*>) = put(listener, false, call(listener))

    fun <T> addListener(block: (T) -> Unit) = put(block, false, call(block))

    fun addListener(block: () -> Unit) = put(block, false) { block() }

    fun addOnce(listener: EventListener<*>) = put(listener, true, call(listener))

    fun <T> addOnce(block: (T) -> Unit) = put(block, true, call(block))

    operator fun plusAssign(listener: EventListener<*>) {
        addListener(listener)
    }

    fun <T> listen(block: (T) -> Unit) = addListener(block)

    fun remove(listener: Any) {
        val i = entries.indexOfFirst { it.key == listener }
        if (i >= 0) entries.removeAt(i)
    }

    /** Removes a function listener; its type argument picks the function where a name is also a property. */
    fun <T> remove(block: (T) -> Unit) = remove(block as Any)

    fun has(listener: Any): Boolean = entries.any { it.key == listener }

    fun removeAll() {
        entries.clear()
    }

    fun dispatch(value: Any?) {
        // A copy, so a listener may add or remove listeners while it is called.
        for (entry in entries.toList()) {
            if (entry !in entries) continue
            if (entry.once) entries.remove(entry)
            entry.call(value)
        }
    }

    fun dispatch() {
        dispatch(null)
    }
}

/** A signal whose listeners take a [T], so a listener lambda needs no parameter type. */
class TypedSignal<T> : Signal() {
    @JvmName("listenTyped")
    fun listen(block: (T) -> Unit) = addListener(block)

    @JvmName("connectTyped")
    fun connect(block: (T) -> Unit) = addListener(block)
}
