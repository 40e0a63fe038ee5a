package car

import landscape.SceneView
import rs.core.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import time.Timeline
import traffic.Route
import vehicle.VehicleEvent
import kotlin.math.sqrt

/** The routes a car may take. */
class RouteSet(val routes: List<Route>?)

/**
 * A car that drives its route's points (world x, z) at [speed] world units per ms on the main
 * ticker and stops at the route's end. onStopEvent hears each stop; onStateEvent hears a
 * VehicleEvent for each state change (kind STOPPED, DRIVING or GONE, when the car is disposed).
 */
class Car(view: SceneView, val routeSet: RouteSet?, content: DisplayObject = Container()) : SpineActor(view, content) {
    val onStateEvent = Signal()
    val onStopEvent = Signal()
    var speed = 0.2f
    var state = STOPPED
        private set
    /** The route the car drives, at first the route set's first; after its end the car drives on to its first point. */
    var route: Route? = routeSet?.routes?.firstOrNull()
        private set
    /**
     * Index of the point being driven to. It equals points.size once the end is reached.
     */
    private var next = 0
    /**
     * False until start puts the car on the first point; setRoute clears it.
     */
    private var placed = false
    /**
     * Milliseconds become distance: a 16 ms tick at speed 0.2 moves 3.2 units. The same lambda is
     * added and removed.
     */
    private val tick: (Long) -> Unit = { deltaMs -> drive(deltaMs * speed) }

    /** A null route keeps the current one. */
    fun setRoute(r: Route?) {
        if (r == null) return
        route = r
        next = 0
        placed = false
    }

    fun start() {
        val points = route?.points ?: return
        // Starts only from STOPPED. An empty route does nothing.
        if (state != STOPPED || points.isEmpty()) return
        if (!placed) {
            // A new route starts on its first point.
            worldX = points[0][0]
            worldZ = points[0][1]
            placed = true
        }
        // After the end, the car drives from the last point back toward the first one.
        if (next >= points.size) next = 0
        setState(DRIVING)
        Timeline.main.add(tick)
    }

    private fun drive(step: Float) {
        val points = route!!.points
        var left = step
        while (next < points.size) {
            val dx = points[next][0] - worldX
            val dz = points[next][1] - worldZ
            val d = sqrt(dx * dx + dz * dz)
            // The step ends inside this segment. For example, from (0,0) toward (3,4), a step of 2
            // reaches (1.2,1.6).
            if (d > left) {
                worldX += dx / d * left
                worldZ += dz / d * left
                // Direction is 1 when x falls and 2 when it rises. Pure z movement leaves it
                // unchanged.
                if (dx != 0f) direction = if (dx < 0) 1 else 2
                return
            }
            // The car snaps to a reached point and carries the leftover step on, so one long tick
            // can pass several points.
            worldX = points[next][0]
            worldZ = points[next][1]
            left -= d
            next++
        }
        // The tick is removed before the stop is announced, so a listener may call start again.
        Timeline.main.remove(tick)
        setState(STOPPED)
        onStopEvent.dispatch(ActorEvent(this))
    }

    private fun setState(value: Int) {
        state = value
        onStateEvent.dispatch(VehicleEvent(this, value))
    }

    override fun dispose() {
        // A second dispose does nothing.
        if (isDisposed) return
        Timeline.main.remove(tick)
        // Listeners hear GONE before the actor is disposed.
        setState(GONE)
        super.dispose()
    }

    companion object {
        const val STOPPED = 0
        const val DRIVING = 1
        const val GONE = 2
    }
}
