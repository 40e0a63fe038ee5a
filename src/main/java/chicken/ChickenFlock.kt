package chicken

import app.landscape.script.VillageLandscape
import landscape.SceneView
import rs.lib.mp.gl.actor.SpineActor
import time.Timeline
import kotlin.random.Random

/**
 * The chickens: they peck about their yard by the fence and stay in the coop in winter. When fed
 * they run to the feeding node and peck there until the next wander.
 */
class ChickenFlock(private val view: SceneView) {
    private val chickens = ArrayList<Chicken>()
    /**
     * Kept in one field so dispose removes the same listener that start added.
     */
    private val tick: (Long) -> Unit = ::onTick
    /**
     * Seeded from the model's time, so the same time value gives the same starting spread and the
     * same wanders.
     */
    private val random = Random(view.model.time.value)
    private var started = false

    private class Chicken(val actor: SpineActor) {
        var targetX = 0f
        var targetZ = 0f
        var restMs = 0L
        /** What it does: WALKING, PECKING, or FED (running to the feed or pecking there). */
        var activityId = WALKING
    }

    /** A chicken as others see it: what it is doing (grandpa follows the flock's most common activity). */
    class Creature(val activityId: Int)

    fun forEachCreature(action: (Creature) -> Unit) {
        for (c in chickens) action(Creature(c.activityId))
    }

    private val life
        get() = (view.landscape as VillageLandscape).life

    fun start() {
        // A second call would add another five chickens and a second tick listener.
        if (started) return
        started = true
        val home = life.graph.getNode(HOME_NODE).position()
        for (i in 0 until COUNT) {
            val actor = SpineActor(view)
            // Each is a "chicken": grandpa's life loop finds the flock by that name.
            actor.name = "chicken"
            // x lands within home ± SPREAD / 2 (±60); z from home to home + 60, only on one side
            // of the node.
            actor.worldX = home[0] + random.nextFloat() * SPREAD - SPREAD / 2
            actor.worldZ = home[1] + random.nextFloat() * SPREAD / 2
            actor.spineObject.setAnimation(0, "idle", true)
            life.container.addChild(actor)
            // The target is the chicken's own spot, so its first tick finds no distance left, runs
            // out its zero rest and starts a wander.
            chickens.add(Chicken(actor).also { it.targetX = actor.worldX; it.targetZ = actor.worldZ })
        }
        // Applies the season at once rather than waiting for a change.
        update()
        Timeline.main.add(tick)
    }

    /** Hides the flock in winter. */
    fun update() {
        val winter = view.model.season.value == "winter"
        for (c in chickens) c.actor.isVisible = !winter
    }

    /** The chickens run to the nav node [nodeId] and peck there. */
    fun feed(nodeId: Int) {
        val p = life.graph.getNode(nodeId).position()
        for (c in chickens) {
            // Fed chickens bunch tighter than at home: x within ±30 of the node, z from 0 to 30
            // past it.
            c.targetX = p[0] + random.nextFloat() * SPREAD / 2 - SPREAD / 4
            c.targetZ = p[1] + random.nextFloat() * SPREAD / 4
            // The rest counts down only once a chicken has reached its target, so it pecks for 15
            // s after arriving.
            c.restMs = FEED_MS
            c.activityId = FED
            c.actor.spineObject.setAnimation(0, "run", true)
        }
    }

    fun dispose() {
        Timeline.main.remove(tick)
        // The tick is removed first, so no later tick moves an actor that is already disposed.
        for (c in chickens) c.actor.dispose()
        chickens.clear()
    }

    private fun onTick(deltaMs: Long) {
        val home = life.graph.getNode(HOME_NODE).position()
        for (c in chickens) {
            val a = c.actor
            val dx = c.targetX - a.worldX
            val dz = c.targetZ - a.worldZ
            val dist = Math.hypot(dx.toDouble(), dz.toDouble()).toFloat()
            // SPEED is units per second: 60 units/s over a 16 ms tick is about 0.96 units.
            val move = SPEED * deltaMs / 1000f
            // Within one step it snaps to the target instead of overshooting. This also keeps dist
            // above zero before the divisions below.
            if (dist > move) {
                // 2 when the target lies to the right or straight ahead, 1 when it lies to the
                // left.
                a.direction = if (dx >= 0f) 2 else 1
                a.worldX += dx / dist * move
                a.worldZ += dz / dist * move
                continue
            }
            // dist is above zero only on the arriving tick, so "peck" is set once and not
            // restarted on later ticks at the target.
            if (dist > 0f) {
                a.worldX = c.targetX
                a.worldZ = c.targetZ
                a.spineObject.setAnimation(0, "peck", true)
                // A FED chicken stays FED while it pecks at the feed; only the next wander sets
                // WALKING.
                if (c.activityId == WALKING) c.activityId = PECKING
            }
            c.restMs -= deltaMs
            if (c.restMs <= 0L) {
                // A short wander about the yard.
                c.targetX = home[0] + random.nextFloat() * SPREAD - SPREAD / 2
                c.targetZ = home[1] + random.nextFloat() * SPREAD / 2
                // Rests for 2 s to just under 8 s at each wander's end.
                c.restMs = 2000L + random.nextLong(6000L)
                c.activityId = WALKING
                a.spineObject.setAnimation(0, "walk", true)
            }
        }
    }

    companion object {
        const val COUNT = 5
        const val HOME_NODE = 40
        const val SPREAD = 120f
        const val SPEED = 60f
        const val FEED_MS = 15_000L
        const val WALKING = 0
        const val PECKING = 1
        const val FED = 25
    }
}
