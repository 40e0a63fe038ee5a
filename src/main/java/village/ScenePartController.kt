package village

/**
 * Keeps the state of the cat's milk bowl: whether grandma has put it out, whether the cat is
 * drinking from it, and whether milk is left.
 */
class ScenePartController(private val model: WorldModel) {
    private var out = false
    private var inUse = false
    private var milk = false
    private var disposed = false

    fun isOut(): Boolean = out

    fun isInUse(): Boolean = inUse

    fun hasMilk(): Boolean = milk

    /** Grandma puts the bowl out, full. */
    fun putOut() {
        if (disposed) return
        out = true
        milk = true
    }

    fun dispose() {
        disposed = true
        out = false
        inUse = false
        milk = false
    }
}
