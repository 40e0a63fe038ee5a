// Stand-in for the engine's town man actor (town): where a man of the town is (world x), which way he faces
// (1 left, 2 right), how fast he moves (vx, world units per ms) and whether his animation plays. Nothing is drawn.
package town

class ManActor {
    class Animation {
        var isPlaying = false
            private set

        fun setPlaying(value: Boolean) {
            isPlaying = value
        }
    }

    private val animation = Animation()
    private var worldX = 0f
    private var direction = 2
    private var disposed = false
    /** Signed speed along x, world units per ms. */
    @JvmField var vx = 0f

    fun getAnimation(): Animation = animation

    fun getWorldX(): Float = worldX

    fun setWorldX(value: Float) {
        worldX = value
    }

    fun getDirection(): Int = direction

    fun setDirection(value: Int) {
        direction = value
    }

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        disposed = true
    }
}
