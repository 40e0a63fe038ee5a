/*
 * Runs three scene parts directly on the shared Timeline.main clock. They are a Car with
 * CarWaitingBehavior on a one-segment route, a BikeRider carrying a Man to a target x, and
 * OceanSoundPart loops whose volumes follow the wind. Each test advances the clock in fixed steps
 * and then checks positions, states or volumes.
 */
package car

import bike.ride.Bike
import bike.ride.BikeRider
import geom.Vector2
import landscape.Landscape
import landscape.LandscapeContext
import landscape.SceneView
import landscape.ocean.OceanSoundPart
import landscapecontext.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.file.Directory
import time.Timeline
import town.Man
import traffic.Route

/** The parts no file of the village starts, run through their public entries as the README shows. */
class VehiclesTest {
    @Test
    fun carDrivesItsRouteStopsAndDrivesOnAfterAWait() {
        val view = SceneView(object : Landscape() { override fun doInit() {} })
        val car = Car(view, RouteSet(listOf(Route("street", listOf(Vector2(0f, 500f), Vector2(400f, 500f))))))
        CarWaitingBehavior(car).start()
        Timeline.main.advance(1000)
        // After 1000 ms the car is near 200 on the 0 to 400 route. By 2500 ms it has reached 400
        // and stopped.
        assertEquals(200f, car.worldX, 1f)
        Timeline.main.advance(1500)
        assertEquals(400f to Car.STOPPED, car.worldX to car.state)
        var drove = false
        // The clock runs 10 s in 250 steps of 40 ms, and the state is sampled after each step.
        // This catches a return to DRIVING at any point in the span, not only at its end.
        repeat(10_000 / 40) {
            Timeline.main.advance(40)
            drove = drove || car.state == Car.DRIVING
        }
        assertTrue(drove)
    }

    @Test
    fun riderRidesToItsTargetAndLeaves() {
        // The man starts moving right with vx 0.1 and direction 2. 300 steps of 16 ms (4800 ms in
        // all) must bring him to exactly x = 300, finish the rider and mark the man as exited.
        val man = Man(baseSpeed = 0.05f).apply { actor.vx = 0.1f; actor.setDirection(2) }
        val rider = BikeRider(man, Bike()).apply { setTargetX(300f); setTicker(Timeline.main); setPlay(true) }
        rider.start()
        repeat(300) { Timeline.main.advance(16) }
        assertEquals(300f, man.actor.getWorldX(), 0.01f)
        assertTrue(rider.isFinished && man.hasExited)
    }

    @Test
    fun oceanLoopsFollowTheWind() {
        val context = LandscapeContext()
        val loops = OceanSoundPart.create(context, Directory("sound/ocean")).apply { start() }
        OceanSoundPart(context, loops).apply { setActive(true); setVisible(true) }
        // Sets the model's wind speed, dispatches a full context change so the sound part reacts,
        // and reads back every loop's volume.
        fun volumesAt(wind: Float): List<Float> {
            context.getModel().weather.wind.setSpeed(wind)
            context.dispatchChange(LandscapeContextDelta(all = true))
            return loops.loops.map { it.volume }
        }
        val calm = volumesAt(2f)
        val storm = volumesAt(9f)
        // Going from wind 2 to 9 must lower the first loop and raise the second and third.
        assertTrue(storm[0] < calm[0] && storm[1] > calm[1] && storm[2] > calm[2])
    }
}
