// Stand-in for the engine's 2-D physics (physics.PhysicsSystem): a world that keeps its wind, the positions set on
// its bodies and the length factors of its joints. Bodies and joints are handles (Long). Nothing is simulated.
package physics

object PhysicsSystem {
    class World {
        var windDirection = 0f
            private set
        var windSpeed = 0f
            private set
        var windGust = 0f
            private set
        val bodyPositions = HashMap<Long, Pair<Float, Float>>()
        val jointLengthFactors = HashMap<Long, Float>()

        fun setWind(direction: Float, speed: Float, gust: Float) {
            windDirection = direction
            windSpeed = speed
            windGust = gust
        }

        fun setBodyPosition(body: Long, x: Float, y: Float) {
            bodyPositions[body] = Pair(x, y)
        }

        fun setJointLengthFactor(joint: Long, factor: Float) {
            jointLengthFactors[joint] = factor
        }
    }

    class Engine {
        val world = World()
    }

    private val engine = Engine()

    fun getEngine(): Engine = engine
}
