package app.landscape.script

import app.event.ActionQueue
import geom.Vector2

/**
 * The cat's milk bowl by the house door: whether it is out, its milk level (1 = full, ten drinking
 * loops empty it), whether a cat drinks from it, and whether grandma is serving it right now.
 * Grandma's serve script marks the serve active, opens the bowl when she puts it down full and
 * closes it when she takes it in. While the bowl is out, the world's [actions] hold a lasting
 * "milk_bowl" action, which sends the cat to it.
 */
class DrinkController(private val actions: ActionQueue) {
    private var active = false
    private var out = false
    var level = 0f
    /**
     * Neither open nor close changes this; a cat that was drinking stays marked until cleared
     * elsewhere.
     */
    var occupied = false

    /** Out, and not being put down or taken in. */
    val isReady: Boolean get() = out && !active

    fun setActive(b: Boolean) {
        active = b
    }

    fun isActive(): Boolean = active

    /** A serve begins: the bowl is busy until setActive(false). */
    fun start() {
        // The same as setActive(true).
        active = true
    }

    /** The bowl is put down, full. */
    fun open() {
        out = true
        level = FULL
        // Pushed on every open. putOut opens only while the bowl is in, so it never pushes a
        // second one.
        actions.push(ActionQueue.Action("milk_bowl", null, sticky = true))
    }

    /** The bowl is taken in. */
    fun close() {
        out = false
        // A bowl that is taken in always reads as empty.
        level = 0f
        actions.remove("milk_bowl")
    }

    /** Puts the bowl back out as it was left (after a restart within its serving time). */
    fun putOut() {
        if (!out) open()
    }

    fun isOut(): Boolean = out

    fun hasMilk(): Boolean = level > 0f

    companion object {
        const val FULL = 1f

        /** The bowl's place from the door node (node 2): x, z. */
        val DRINK_OFFSET = Vector2(0f, -30f)
    }
}
