package village

/**
 * Keeps the state of the cat's milk bowl: whether grandma has put it out, whether the cat is
 * drinking from it, and whether milk is left.
 */
class ScenePartController(private val model: WorldModel) {
    fun dispose() {
    }
}
