/*
 * Plain state for a man's actor: world x, facing direction, signed x speed, an animation playing
 * flag and a disposed mark.
 */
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
    /**
     * Starts at 2, which the program's facing helpers read as facing right, toward +x.
     */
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

    /**
     * Only sets the flag, and nothing here clears it again.
     */
    fun dispose() {
        disposed = true
    }
}
