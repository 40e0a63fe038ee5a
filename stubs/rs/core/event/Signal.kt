// Stand-in for the engine's signal (rs.core.event): listeners are called in the order they were added.
package rs.core.event

class Signal {
    private val listeners = ArrayList<EventListener<Any?>>()

    @Suppress("UNCHECKED_CAST")
    fun add(listener: EventListener<*>) {
        listeners.add(listener as EventListener<Any?>)
    }

    fun remove(listener: EventListener<*>) {
        listeners.remove(listener)
    }

    fun dispatch(value: Any?) {
        // A copy, so a listener may add or remove listeners while it is called.
        for (listener in listeners.toList()) listener.onEvent(value)
    }

    fun dispatch() {
        dispatch(null)
    }
}
