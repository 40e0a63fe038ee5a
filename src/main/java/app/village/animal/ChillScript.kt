/*
 * Sub-script that walks the host's actor toward a point, interpolating z linearly along x from the
 * start position captured in onPrepare. For a target more than 250 units away, it may walk only a
 * random part of the way, then log if the target lies behind and hand over to the host's next
 * script. Otherwise it goes straight to the target and finishes.
 */
package app.village.animal

import app.animal.task.FinishAction
import app.animal.task.GoTask
import actors.Actor.InertiaMode
import log.Logger
import geom.Vector2
import util.MathUtils
import kotlin.math.abs
import kotlin.random.Random

class ChillScript(script: AnimalScript, private val targetX: Float, z: Float) : AnimalScript("chill", script.actor, 0) {
    private val host = script
    private var skipInertia = false
    private var useInertia = true
    private var targetZ = Float.NaN
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var speedFactor = 0.1f

    constructor(script: AnimalScript, v: Vector2) : this(script, v.toArray()[0], v.toArray()[1])

    init {
        // A NaN z keeps the actor's current depth as the target.
        this.targetZ = if (z.isNaN()) this.landscapeActor.worldZ else z
    }

    override fun onPrepare() {
        swipeTracker.setInertiaMode(InertiaMode.NO_INERTIA)
        startX = this.landscapeActor.worldX
        startZ = this.landscapeActor.worldZ
    }


    override fun initAnimations() {
        val horWidth = 200f
        val startX = this.landscapeActor.worldX
        if (abs(this.targetX - startX) > (horWidth + 50f)) {
            // With speedFactor 0.1, walkWidth is 200 / 0.1 = 2000, so walkLength falls in [50,
            // 2000).
            val walkWidth = if (speedFactor > 0.01) horWidth / speedFactor else 1000f
            val walkLength = Math.max(0f, walkWidth - 50f) * Random.nextFloat() + 50f
            // When the random length reaches the target, it falls through to the full walk
            // instead.
            if (walkLength < abs(this.targetX - startX)) {
                walkBy(walkLength)
                enqueueCallback { logOutOfRange(startX, horWidth) }
                host.nextScript?.also {
                    runSubScript(it)
                }
                return
            }
        }
        walkToTarget()
        enqueueCommand(FinishAction())
    }

    private fun walkBy(xDelta: Float) {
        val newX = landscapeActor.worldX + MathUtils.sign(direction) * xDelta
        val newZ = interpolateZ(newX)
        enqueueCommand(GoTask(Vector2(newX, newZ)).apply {
            waitCycle = true
            stop = true
        })
    }

    private fun walkToTarget() {
        val task = GoTask(Vector2(this.targetX, this.targetZ))
        task.waitCycle = this.useInertia
        task.exact = this.skipInertia
        enqueueCommand(task)
    }

    private fun logOutOfRange(startX: Float, horWidth: Float) {
        // Reported only when the target lies behind the facing direction.
        if ((this.targetX - startX) * MathUtils.sign(direction) < 0) {
            Logger.putParam("distance", this.targetX - startX)
            Logger.putParam("horWidth", horWidth)
            Logger.report("chill out of range")
        }
    }

    private fun interpolateZ(newX: Float): Float {
        if (startZ == targetZ) {
            return startZ
        }
        // Start (0, 100), target (400, 200) and newX 100 give 100 + 100 × 100 / 400 = 125.
        return startZ + (newX - startX) * (targetZ - startZ) / (targetX - startX)
    }


    override fun onDeactivate() {
    }
}
