package car

import kotlin.random.Random
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import traffic.Route
import util.FloatRange
import vehicle.VehicleEvent

/**
 * Keeps a car cycling. Each time the car stops, a wait of 2000 to 10000 ms is drawn; when the
 * countdown runs out, a route is picked and the car starts again. The behavior finishes once the
 * car reports GONE.
 */
class CarWaitingBehavior(car: Car) : CarBase(car) {
    /**
     * -1 means no wait is pending. doTick does nothing until a stop event sets a wait.
     */
    private var waitTimer = -1f
    private val timerListener: (ActorEvent) -> Unit = { _ -> waitTimer = waitRange.random() }
    private val stateListener = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            if ((value as VehicleEvent).getKind() == Car.GONE) {
                finish()
            }
        }
    }

    override fun doFinish() {
        car.onStateEvent.remove(stateListener)
        car.onStopEvent.remove(timerListener)
    }

    override fun doStart() {
        car.onStateEvent.addListener(stateListener)
        car.onStopEvent.addListener(timerListener)
        val route = pickRoute()
        if (route != null) {
            car.setRoute(route)
        }
        car.start()
    }

    override fun doTick(elapsed: Long) {
        if (waitTimer == -1f) {
            return
        }
        // `elapsed` is taken in milliseconds to match waitRange. A single tick that crosses zero
        // triggers exactly one restart.
        waitTimer -= elapsed.toFloat()
        if (waitTimer < 0.0f) {
            waitTimer = -1.0f
            sendRoute()
        }
    }

    private fun sendRoute() {
        val route = pickRoute()
        car.setRoute(route)
        car.start()
    }

    private fun pickRoute(): Route? {
        // With 80% chance no route is picked. In doStart this keeps the car's current route.
        if (Random.nextFloat() < 0.8) {
            return null
        }
        val routes = (car.routeSet ?: throw IllegalStateException("Required value was null.")).routes ?: return null
        // nextFloat() is below 1, so the index stays in 0 to size-1. An empty routes array would
        // still fail here.
        return routes[(Random.nextFloat() * routes.size).toInt()]
    }

    companion object {
        private val waitRange = FloatRange(2000.0f, 10000.0f)
    }
}
