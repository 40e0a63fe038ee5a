/*
 * Spawns airplanes across the landscape on a random timer and keeps track of the planes that are
 * still alive. After attach, a DelayScript waits a random time drawn from the interval range. Its
 * finish listener builds one Airplane and then restarts the delay, so spawning repeats while the
 * spawner stays attached. Each plane is placed through the layer manager at its random distance
 * and kept in planes. Its onDisposed listener removes it from that list again, and doDispose
 * relies on this when it disposes the list from the end.
 */
package airplane

import app.App
import landscape.LandscapeElement
import random.randomInRange
import random.randomLong
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import scripting.DelayScript
import scripting.Script
import util.FloatRange
import util.RandomUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.random.Random

class AirplaneSpawner : LandscapeElement() {
    @JvmField
    var heightRange = FloatRange(500f, 850f)
    @JvmField
    var distanceRange = FloatRange(400f, 2500f)
    @JvmField
    var speed = 1000f
    @JvmField
    var wingScale = 0.5f
    @JvmField
    var color = 0xC0AC89

    /**
     * Created in doInit with the renderer's ticker, so doAfterAttach, doDetach and doDispose all
     * expect doInit to have run first.
     */
    private lateinit var delayScript: DelayScript
    private var airplane: Airplane? = null
    private val planes = ArrayList<LandscapeActor>()
    /**
     * Bounds for every wait between spawns, copied from intervalRange; startDelay draws each delay
     * from it with randomLong.
     */
    private var interval = intervalRange
    private val scriptListener = DelayListener()
    private val airplaneListener = AirplaneDisposeListener()

    override fun doDispose() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // Each dispose removes the plane from the list through airplaneListener
        for (i in 0 until planes.size) {
            val plane = planes[planes.size - 1]
            plane.dispose()
        }
        super.doDispose()
    }

    override fun doDetach() {
        delayScript.onFinishSignal.remove(scriptListener)
    }


    override fun doInit() {
        val ticker = this.renderer.ticker
        // startDelay sets a fresh delay before every start and is the only caller of start, so
        // this initial value is never the one waited on.
        val script = DelayScript(1000)
        this.delayScript = script
        script.setTicker(ticker)
        delayScript.onFinishSignal.addListener(scriptListener)
        script.setEnabled(true)
    }

    override fun doRunScenario(command: String?): Boolean {
        if (command == "spawnAirplane") {
            spawnAirplane()
            return true
        }
        return false
    }

    fun spawnAirplane() {
        // The random height is multiplied by the vector scale, so the band of heights grows with
        // the display scale.
        val y = randomInRange(heightRange) * getVectorScale()
        val lib = App.get().getResources().getLandscapeShare().spriteTree ?: throw IllegalStateException("Required value was null.")
        val plane = Airplane(view, lib.build("AirplaneMc") as DisplayObjectContainer)
        plane.setColor(color)
        plane.setSpeed(speed)
        plane.setWingScale(wingScale)
        plane.setDistanceMeters(randomInRange(distanceRange))
        // Scale is inversely proportional to distance: a plane at twice the reference distance
        // gets half the base scale, and one at the reference distance gets exactly the base scale.
        plane.setScale(plane.getReferenceDistance() / plane.getDistanceMeters() * plane.getBaseScale())
        plane.autoSizeAndHitArea()
        plane.setTrailWidth(0.07f * getVectorScale())
        plane.setTiltAngle(0.1308997f)
        plane.setRotation(0f)
        // About 30% of planes get a random roll between -5 and 5 degrees, converted to radians
        // (for example 3 degrees becomes about 0.052); the rest keep the rotation of 0 set above.
        if (Random.nextFloat() < 0.3) {
            val rollDegrees = RandomUtil.range(-5f, 5f)
            plane.setRotation((rollDegrees * PI / 180f).toFloat())
        }
        plane.setDirection(if (Random.nextFloat() < 0.5) 1 else 2)
        // Direction 2 puts the plane half its width left of zero; any other direction puts it half
        // its width beyond the world width.
        plane.setWorldX(if (plane.getDirection() == 2) -plane.getWidth() / 2 else view.getWorldWidth() + plane.getWidth() / 2)
        plane.setWorldY(y)
        val actors = getContainer()
        getLayerManager().addChildAtDistance(actors, plane, plane.getDistanceMeters())
        airplane = plane
        // The listener keeps planes in step with live actors; doDispose loops over planes.size and
        // relies on each dispose shrinking the list.
        plane.onDisposed.addListener(airplaneListener)
        planes.add(plane)
    }

    override fun doAfterAttach() {
        startDelay()
    }

    private fun startDelay() {
        // Cancels before setting a new delay, so a restart never leaves two waits pending.
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val delay = randomLong(interval)
        delayScript.setDelay(delay)
        delayScript.start()
    }

    private inner class AirplaneDisposeListener : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            this.onAirplaneDisposed(value)
        }

        fun onAirplaneDisposed(event: ActorEvent) {
            val plane = event.actor as LandscapeActor
            plane.onDisposed.remove(this)
            val i = planes.indexOf(plane)
            if (i == -1) {
                // A plane that is not in the list is only logged, and the list stays unchanged.
                severe("plane not found")
                return
            }
            planes.removeAt(i)
        }
    }

    private inner class DelayListener : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            this.onDelayFinished(value)
        }

        fun onDelayFinished(event: Script.ScriptEvent) {
            // A cancelled finish spawns nothing and starts no new delay, so a cancel from
            // doDispose or startDelay ends the spawn loop there.
            if (delayScript.isCancelled) {
                return
            }

            spawnAirplane()
            startDelay()
        }
    }

    companion object {
        private val intervalRange = FloatRange(5000f, 480000f)
    }
}
