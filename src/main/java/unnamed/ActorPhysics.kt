/*
 * Moves a scripted actor on each step. integrateForce adds a vertical term to an external force,
 * updates the velocity according to the inertia mode and settles the height against the ground. It
 * then turns the horizontal velocity into a move in image space, with a speed that depends on the
 * turn angle, the wind and the actor scale. The velocity is a ColorTransform holding x, height and
 * z at indices 0, 1 and 2, and applyImpulse, dampVelocity and clampToWalls change it between
 * steps.
 */
package unnamed

import app.landscape.script.ActorScript
import app.landscape.script.NewYearLandscape
import geom.ColorTransform
import math.MathUtil
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import actors.Actor

class ActorPhysics(private val script: ActorScript) {
    private var accumulatedLift: Float = 0f

    /**
     * The JVM names keep the property accessors from clashing with the explicit getVelocity and
     * setVelocity methods.
     */
    @get:JvmName("velocity_") @set:JvmName("velocity_")
    var velocity: ColorTransform = ColorTransform(0.0f)

    private var speedFactor: Float = 2f

    private var gravityEnabled: Boolean = true

    /**
     * Chooses the velocity rule in integrateForce; the default makes the velocity follow the force
     * directly.
     */
    private var inertiaMode: Actor.InertiaMode = Actor.InertiaMode.NO_INERTIA

    private fun getSpine(): SpineObject = script.spine

    private fun getActor(): Actor = script.getActor()

    /** While false, swipes give the actor no impulse. */
    @set:JvmName("setEnabledFlag")
    var isEnabled = true

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    /** The drag a step's motion uses when it gives none of its own. */
    var damping = 1f

    /**
     * Only x and z change, each by impulse over mass; for example, impulse (10, 4) with mass 2
     * adds 5 to x and 2 to z.
     */
    fun applyImpulse(impulse: Vector2, mass: Float) {
        if (!isEnabled) return
        velocity.values[0] += impulse[0] / mass
        velocity.values[2] += impulse[1] / mass
    }

    fun getSpeedFactor(): Float {
        return speedFactor
    }

    fun getInertiaMode(): Actor.InertiaMode {
        return inertiaMode
    }

    fun inertiaMode(): Actor.InertiaMode = inertiaMode

    fun getVelocity(): ColorTransform {
        return velocity
    }

    // Eases the actor back to the wall limit when it crosses it inside the area spanned by nodes 9, 3 and 15.
    fun clampToWalls(dt: Float) {
        val grid = script.pathGrid
        if (!grid.hasNodes(listOf(9, 3, 15))) return
        val node = grid.getNode(9)
        val pos9 = node.position
        val pos3 = grid.getNode(3).position
        val pos15 = grid.getNode(15).position
        // The band runs from 5 units past node 9's x up to node 3's x, and only z below the
        // midpoint of nodes 9 and 15 is checked against the wall one unit under the limit.
        if (getActor().worldX > pos9[0] + 5f && getActor().worldX < pos3[0]) {
            val wz = (pos15[1] + pos9[1]) / 2f
            if (getActor().worldZ < wz) {
                val wall = NewYearLandscape.getWallLimit() - 1f
                if (getActor().worldZ > wall) {
                    velocity.values[2] = 0f
                    val actor = getActor()
                    // Z velocity is cleared and the overshoot shrinks by exp(-10·dt) on each call;
                    // with dt 0.1 about 37% remains, so the actor eases back instead of jumping.
                    actor.worldZ = wall + (getActor().worldZ - wall) * kotlin.math.exp((-dt * 10f).toDouble()).toFloat()
                }
            }
        }
    }

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    fun setInertiaMode(value: Actor.InertiaMode) {
        inertiaMode = value
    }

    fun setGravityEnabled(value: Boolean) {
        gravityEnabled = value
    }

    /** Eases the velocity toward [target], closing the gap at [rate] per second over [dt] seconds. */
    fun dampVelocity(target: ColorTransform, rate: Float, dt: Float) {
        // k is the fraction of the gap closed in this step: rate 5 and dt 0.2 give k = 1 − e^-1 ≈
        // 0.63, so a component at 0 heading for 10 ends near 6.3.
        val k = 1f - kotlin.math.exp(-rate * dt)
        for (i in 0 until 3) {
            velocity.values[i] += (target.values[i] - velocity.values[i]) * k
        }
    }

    fun setVelocity(value: ColorTransform) {
        velocity = value
    }

    /**
     * The 2D force supplies x and z, with no vertical part.
     */
    fun approach(force: Vector2, drag: Float, dt: Float) {
        integrateForce(ColorTransform(force[0], 0f, force[1]), drag, dt)
    }

    fun integrateForce(force: ColorTransform, drag: Float, dt: Float) {
        // Capping dt at 0.1 s keeps a long frame from moving the actor too far; a dt of 0.5 is
        // integrated as 0.1.
        val clampedDt = minOf(dt, 0.1f)
        val worldPos = script.worldPosition

        // With gravity on, 200 is added to the y force; with it off there is no vertical force,
        // and accumulatedLift is reset either way.
        val lift = if (gravityEnabled) 200f + accumulatedLift else 0f
        val gravity = ColorTransform(0f, lift, 0f)
        accumulatedLift = 0f
        val combinedForce = force + gravity

        when (inertiaMode) {
            Actor.InertiaMode.NO_INERTIA -> {
                // With no inertia, the velocity is replaced by half the combined force, which
                // discards impulses and damping from before.
                velocity = combinedForce.times(0.5f)
            }
            Actor.InertiaMode.INERTIA -> {
                // With inertia, velocity moves toward the force minus a drag term; for example,
                // velocity 10, drag 1, force 0 and dt 0.1 give 10 − 9·0.1 = 9.1.
                val currentVel = velocity.times(drag) * 0.9f
                val netForce = combinedForce - currentVel
                velocity += netForce.times(clampedDt)
            }
        }

        // Only multipliers above 1, beyond a small tolerance, are applied.
        if (getActor().speed > 1.0001f) {
            // The actor's speed multiplier scales the horizontal velocity (x and z).
            velocity.values[0] *= getActor().speed
            velocity.values[2] *= getActor().speed
        }

        if (gravityEnabled) {
            // The ground is at the negated height bonus; the actor cannot sink below it.
            val groundHeight = -script.computeHeightBonus(script.worldPosition)
            getActor().worldY += velocity[1] * clampedDt
            // Positive y points toward the ground, so the 200 term pushes the actor down until y
            // reaches groundHeight, which snaps y there and stops vertical motion.
            if (getActor().worldY >= groundHeight) {
                getActor().worldY = groundHeight
                velocity.values[1] = 0f
            }
            val y = getActor().worldY
            // check throws IllegalStateException if the height has become infinite or NaN.
            check(!y.isInfinite() && !y.isNaN())
        }

        // No horizontal move happens when x is beyond 10000 or the squared horizontal speed is at
        // most 1e-6.
        if (worldPos[0] > 10000.0 ||
            Vector2(velocity[0], velocity[2]).lengthSquared() <= 1.0E-06f) {
            return
        }

        val currentPos = worldPos.plus(Vector2(velocity[0], velocity[2]).times(clampedDt))
        // Direction is taken on screen: the tentative world step is projected into the image, and
        // a step that projects to almost nothing ends the move.
        val startImg = script.worldToImage(worldPos)
        val endImg = script.worldToImage(currentPos)
        val deltaImg = endImg.minus(startImg)

        if (deltaImg.lengthSquared() <= 1.0E-06f) {
            return
        }

        // From here only the direction of deltaImg is used.
        deltaImg.normalize()

        val rotMode = getActor().rotationMode
        val angle: Float
        val maxAngle: Float
        when (rotMode) {
            Actor.RotationMode.BY_ANIMATION -> {
                // checkNotNull throws if track 0 has no current animation; that track's angle is
                // measured against 90.
                val track = checkNotNull(getSpine().state.getCurrent(0))
                angle = kotlin.math.abs(script.getAngleByTrack(track)).toFloat()
                maxAngle = 90f
            }
            Actor.RotationMode.BY_DIRECTION -> {
                // 2·acos(|dx|) is 0 for a purely horizontal screen direction and π for a vertical
                // one, so relAngle runs from 0 to 1.
                angle = 2f * kotlin.math.acos(kotlin.math.abs(deltaImg[0]).toDouble()).toFloat()
                maxAngle = kotlin.math.PI.toFloat()
            }
        }

        val relAngle = angle / maxAngle

        val minSpd = getActor().minSpeed
        val maxSpd = getActor().maxSpeed

        val a = MathUtil.instance.inverseLerp(relAngle, 0f, 0.5f)
        val b = MathUtil.instance.inverseLerp(relAngle, 0.5f, 1f)

        // baseSpeed blends minSpeed toward maxSpeed by a, and intensitySpeed then blends that
        // toward endSpeed by b; with a = 0.5 and b = 0 the speed is midway between min and max.
        val baseSpeed = minSpd + (maxSpd - minSpd) * a
        val intensitySpeed = baseSpeed + (getActor().endSpeed - baseSpeed) * b
        val windFactor = script.landscapeView.getWindModel().computeFactor(worldPos[1])
        // Speed also scales with the horizontal velocity length, the wind factor at the current z
        // and the actor scale.
        val moveSpeed = intensitySpeed * windFactor * Vector2(velocity[0], velocity[2]).length() * script.actorScale

        // The step follows the unit image direction, is mapped back to world space and is shifted
        // by script.offset before x and z are written.
        val finalImg = startImg.plus(deltaImg.times(clampedDt).times(moveSpeed))
        val finalPoint = script.imageToWorld(finalImg)
        val finalWorld = Vector2(finalPoint[0], finalPoint[2]).plus(script.offset)

        getActor().worldX = finalWorld[0]
        getActor().worldZ = finalWorld[1]

        val x = getActor().worldX
        // Like the height, x and z must stay finite and not NaN, or check throws.
        check(!x.isInfinite() && !x.isNaN())
        val z = getActor().worldZ
        check(!z.isInfinite() && !z.isNaN())
    }
}
