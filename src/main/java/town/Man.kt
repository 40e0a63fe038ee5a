/*
 * Keeps a town man's actor, body, current speed (first baseSpeed, then whatever setSpeed gives)
 * and riding and exit flags.
 */
package town

class Man(val baseSpeed: Float, private val scale: Float = 1f) {
    val actor = ManActor()
    private val body = ManBody()
    private var speed = baseSpeed
    var isRiding = false
        private set
    var hasExited = false
        private set

    fun getBody(): Any = body

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun getScale(): Float = scale

    fun setRiding(value: Boolean) {
        isRiding = value
    }

    /** The man has left the scene. */
    fun exited() {
        // Leaving is one-way: nothing here sets hasExited back to false, and the actor gets marked
        // disposed.
        hasExited = true
        actor.dispose()
    }
}
