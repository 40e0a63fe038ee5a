// Stand-in for the engine's observable value (rs.core.event): setting a new value calls the change handlers.
package rs.core.event

class ObservableValue<T>(initial: T) {
    private val handlers = ArrayList<(T) -> Unit>()

    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            for (handler in handlers.toList()) handler(v)
        }

    fun onChange(block: (T) -> Unit) {
        handlers.add(block)
    }
}
