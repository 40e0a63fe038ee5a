package app.event

import app.landscape.script.ActorScript
import time.Timeline

/**
 * The world's board of named actions ("appear", "rain", "fishing", ...). A posted action reaches the
 * listeners of its name at once; a lasting one (blocking, sticky, replace, cancelable) also stays on
 * the board until it is removed, so later scripts can test for it. Scheduled actions are posted after
 * their delay of the world's ticker time.
 */
class ActionQueue {

    /**
     * The JvmName getters keep the explicit getName, getSource and getValue from clashing with the
     * property getters on the JVM.
     */
    open class Event(
        @get:JvmName("name_") val name: String,
        @get:JvmName("source_") val source: ActorScript?,
        @get:JvmName("value_") val value: Int = 0,
        cancelable: Boolean = false
    ) {
        /** Stays on the board after it was posted. */
        val isLasting = cancelable
        fun getName(): String = name
        fun getSource(): ActorScript? = source
        fun getScript(): ActorScript = checkNotNull(source)
        fun getValue(): Int = value
        override fun toString(): String = "Action($name)"
    }

    /**
     * The four flags only decide isLasting: any one of them keeps the action on the board.
     */
    open class Action(
        name: String,
        source: ActorScript?,
        value: Int = 0,
        isBlocking: Boolean = false,
        sticky: Boolean = false,
        replace: Boolean = false,
        cancelable: Boolean = false
    ) : Event(name, source, value, isBlocking || sticky || replace || cancelable) {
        var tags: Set<Any> = emptySet()
            private set

        constructor(name: String, source: ActorScript?, tags: Set<Any>) : this(name, source) {
            this.tags = tags
        }
    }

    /** Hears every action of the names it was added for. */
    interface EventListener {
        /**
         * The default routes Action events to the typed overload. Any other event is ignored.
         */
        fun onEvent(event: Any?) {
            if (event is Action) onEvent(event)
        }

        fun onEvent(event: Action) {}
    }

    interface Listener {
        fun onEvent(event: Any?)
    }

    interface IEventListener<T> {
        fun onEvent(event: T)
    }

    private val active = ArrayList<Event>()
    private val listeners = LinkedHashMap<String, MutableList<Any>>()
    private val scheduled = ArrayList<Pair<Event, Long>>()
    private var ticker: Timeline? = null
    private val tick: (Long) -> Unit = { deltaMs -> onTick(deltaMs) }

    fun push(action: Event) {
        if (action.isLasting) {
            // Only one lasting action per name stays on the board; a newer one replaces the older.
            active.removeAll { it.name == action.name }
            active.add(action)
        }
        // Iterates a copy so listeners may add or remove listeners during dispatch. With no
        // listeners for the name, the action is still stored first.
        for (l in listeners[action.name]?.toList() ?: return) {
            // Skips a listener removed by an earlier listener during this same push.
            if (listeners[action.name]?.contains(l) != true) continue
            @Suppress("UNCHECKED_CAST")
            when (l) {
                is EventListener -> l.onEvent(action as Any?)
                is Listener -> l.onEvent(action)
                is IEventListener<*> -> (l as IEventListener<Event>).onEvent(action)
            }
        }
    }

    /** Posts [action] after [delayMs] of the main ticker's time. */
    fun schedule(action: Event, delayMs: Int) {
        // Stores the remaining delay. The tick is registered with the main timeline only while
        // none is running.
        scheduled.add(action to delayMs.toLong())
        if (ticker == null) {
            ticker = Timeline.main.also { it.add(tick) }
        }
    }

    private fun onTick(deltaMs: Long) {
        val due = ArrayList<Event>()
        // Walks backward so removeAt keeps the unvisited indices valid. Inserting at 0 restores
        // the order in which the actions were scheduled.
        for (i in scheduled.indices.reversed()) {
            val (action, left) = scheduled[i]
            // Left 30 ms with a 16 ms tick gives 14 ms. On the next tick 14 - 16 ≤ 0, so the
            // action is due.
            if (left - deltaMs <= 0) {
                scheduled.removeAt(i)
                due.add(0, action)
            } else {
                scheduled[i] = action to left - deltaMs
            }
        }
        // The ticker stops before the due actions are pushed, so a listener that schedules again
        // registers a fresh tick.
        if (scheduled.isEmpty()) stopTicker()
        due.forEach { push(it) }
    }

    private fun stopTicker() {
        ticker?.remove(tick)
        ticker = null
    }

    /** True while an action of [type] stays on the board or waits to be posted. */
    fun contains(type: String): Boolean =
        active.any { it.name == type } || scheduled.any { it.first.name == type }

    /**
     * Returns the newest entry of that name, or null when the entry is a plain Event.
     */
    fun getAction(type: String): Action? = active.lastOrNull { it.name == type } as? Action

    /** Drops the lasting and the scheduled actions of [type]. */
    fun remove(type: String) {
        active.removeAll { it.name == type }
        scheduled.removeAll { it.first.name == type }
        if (scheduled.isEmpty()) stopTicker()
    }

    fun cancelAll() {
        active.clear()
        scheduled.clear()
        stopTicker()
    }

    fun addListener(type: String, listener: Any) {
        val list = listeners.getOrPut(type) { ArrayList() }
        // The same listener is added only once per name.
        if (listener !in list) list.add(listener)
    }

    fun removeListener(listener: Any) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun removeListener(type: String, listener: Any) {
        listeners[type]?.remove(listener)
    }

    fun dispose() {
        cancelAll()
        listeners.clear()
    }
}
