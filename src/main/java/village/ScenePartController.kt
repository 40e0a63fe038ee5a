package village

/**
 * The world model's controller of its scene parts; it holds no state and has nothing to release.
 */
class ScenePartController(private val model: WorldModel) {
    fun dispose() {
    }
}
