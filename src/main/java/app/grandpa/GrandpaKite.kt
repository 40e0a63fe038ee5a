/*
 * Stages grandpa flying a kite. prepare builds a hidden rhombus kite, a hand rope and two tail
 * ropes as child actors, and startScene and initAnimations queue the tasks that bring him out,
 * show and unroll the kite, and later roll it up and finish. UnrollState calls buildRigging to
 * give the kite and ropes physics shapes joined at the kite's tip, and both roll tasks scale the
 * rope joint lengths through the shared rollProgress counter. While deployed is true, update flies
 * the kite with wind, a rope end pinned to the hand and a restoring torque. Otherwise the kite is
 * held at the center_obj bone, except during RollUpState, which eases it back itself.
 */
package app.grandpa

import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.landscape.head.HomeHumanScript
import color.ColorMath
import actors.Actor
import math.MathUtil
import geom.Vector2
import util.MathUtils
import physics.PhysicsSystem
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.AssetLoader
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class GrandpaKite(actor: Actor, variant: Int) : GrandpaBaseScene("grandpa_kite", actor, variant) {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True from buildRigging until removeRigging. It stops the rigging from being built twice and
     * chooses which branch of update positions the kite.
     */
    private var deployed = false
    /**
     * Time elapsed in the current roll task, shared by RollUpState and UnrollState and reset to 0
     * by each one's execute.
     */
    private var rollProgress = 0f
    /**
     * Every actor created in prepare, so dispose can release them and update can recolor them.
     */
    private val actors: MutableList<GlActor> = ArrayList()

    override fun pickVariant(): Int {
        return 0
    }

    override fun dispose() {
        super.dispose()
        // Joint handles are dropped before the actors are disposed, and the landscape is notified
        // only after all of them are gone.
        joints.clear()
        for (a in actors) {
            a.dispose()
        }
        actors.clear()
        villageLandscape.onActorsDisposed()
    }

    override fun initAnimations() {
        // Past 18 elapsed seconds the queue walks grandpa to node 2, rolls the kite up and
        // finishes the scene. Otherwise he runs to node 9 and then to node 3.
        if (elapsedSeconds > 18f) {
            enqueueCommand(SetModeTask("walk"))
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(RollUpState())
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
        } else {
            enqueueCommand(SetModeTask("run"))
            enqueueCommand(RouteToNodeTask(9))
            enqueueCommand(RouteToNodeTask(3))
        }
    }

    override fun startScene() {
        // With flag 1 he is placed at spawn offset 2 and the kite is shown at once. Otherwise the
        // spawn, show and home-out tasks run in that order. Both paths then turn him and unroll.
        if (hasFlag(1)) {
            spawnWithOffset(2)
            enqueueCommand(ShowKiteState())
        } else {
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.SpawnState())
            enqueueCommand(ShowKiteState())
            enqueueCommand(HomeHumanScript.HomeOutState())
        }
        enqueueCommand(HomeHumanScript.TurnState(1))
        enqueueCommand(UnrollState())
    }

    override fun update(dt: Long) {
        super.update(dt)

        if (deployed) {
            val windSpeed = villageLandscape.context.windSpeed.toFloat()
            val world = PhysicsSystem.getEngine().world
            // The wind direction is the sign of the speed and the force is 50 times the speed. For
            // example, a speed of -2 gives direction -1 and force -100.
            world.setWind(Math.signum(windSpeed), windSpeed * 50f, 0f)

            val handPoint = armature.getPoint("object_l")
            // Pins the rope's first body to the hand every frame, so the rope follows the arm.
            world.setBodyPosition(ropeActor.getPhysicsBody()[0], handPoint.coords[0], handPoint.coords[1])

            // Restoring torque derived from the kite's wrapped rotation
            val rotationDir = (kiteActor.getRotation() + PI.toFloat()) % (2 * PI.toFloat())
            // Kotlin's % keeps the dividend's sign, so a negative rotation leaves a negative
            // remainder. Adding 2π moves it into [0, 2π), which makes deltaRot fall in [-π, π).
            val rotationCorr = if (rotationDir < 0) rotationDir + 2 * PI.toFloat() else rotationDir
            val deltaRot = rotationCorr - PI.toFloat()

            // Rotation 0 gives deltaRot 0, sign 0 and no torque. Rotation π/4 gives deltaRot π/4,
            // dPitch π/2 - π/4 = π/4, and a torque of 90·π/4 ≈ 70.7.
            val dPitch = sign(deltaRot) * (PI.toFloat() / 2 - abs(deltaRot))

            val torqueFactor = 90f
            kiteActor.applyTorque(dPitch * torqueFactor)
        } else if (stateMachine.currentTaskClass != RollUpState::class) {
            val centerPoint = armature.getPoint("center_obj")
            kiteActor.setWorldX(centerPoint.coords[0])
            kiteActor.setWorldY(centerPoint.coords[1])
            kiteActor.setWorldZ(actor.getWorldZ())
            // The resting tilt is maxTilt with the opposite sign of grandpa's facing.
            val direction = -MathUtils.directionSign(actor.getDirection())
            val angle = maxTilt * direction
            kiteActor.setRotation(angle)
        }

        // Each child copies grandpa's color transform every frame, so the kite and ropes take on
        // the same tint as he does.
        for (a in actors) {
            val actorColor = actor.content.requestColorTransform()
            val color = a.content.requestColorTransform()
            ColorMath.copy(actorColor, color)
        }
    }

    override fun prepare() {
        super.prepare()
        // Vertices run from the top around to the bottom. Index 2, (0, 60), is the bottom tip that
        // every rope attaches to throughout this class.
        val poly = arrayOf<Vector2>(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )
        val convex = Convex()
        convex.setColor(0xffffff)
        convex.setPoints(poly)
        // The side UV y of 0.3548387 is 33/93, the height of the side vertices within the 93-unit
        // span from -33 to 60.
        convex.setUvs(
            arrayOf(
                Vector2(.5f, 0f),
                Vector2(1f, 0.3548387f),
                Vector2(.5f, 1f),
                Vector2(0f, 0.3548387f)
            )
        )
        kiteActor = LandscapeActor(landscapeView, convex)
        actor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.setWorldX(actor.getWorldX())
        // Subtracting the tip's 60 gives a world y of -360, which puts the unrotated tip at -300.
        kiteActor.setWorldY(-300f - convex.getPoints()[2].coords[1])
        kiteActor.setWorldZ(actor.getWorldZ())
        kiteActor.setRotation(0f)

        val ropePoints = ArrayList<Vector2>()
        // 15 points start 50 above grandpa, spaced 20 apart. buildRigging overwrites indexes 0 to
        // 14, so the count must stay 15.
        for (i in 0 until 15) {
            ropePoints.add(Vector2(actor.getWorldX(), actor.getWorldY() - 50f - i * 20f))
        }
        val rope = Path()
        rope.setColor(0xffffff)
        rope.setThickness(1f)
        rope.setSegments(4)
        rope.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(landscapeView, rope)
        actor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.setWorldX(0f)
        ropeActor.setWorldY(0f)
        ropeActor.setWorldZ(actor.getWorldZ())


        val freeRopePoints1 = ArrayList<Vector2>()
        // 8 points run down from the tip, 36 apart here and 24 apart for the second rope.
        // buildRigging collapses both onto the tip.
        for (i in 0 until 8) {
            freeRopePoints1.add(
                Vector2(
                    kiteActor.getWorldX() + convex.getPoints()[2].coords[0],
                    kiteActor.getWorldY() + convex.getPoints()[2].coords[1] + i * 36f
                )
            )
        }
        val freeRope1 = Path(true)
        freeRope1.setColor(0xffffff)
        freeRope1.setThickness(4f)
        freeRope1.setSegments(4)
        freeRope1.setPoints(freeRopePoints1.toTypedArray())

        freeRopeActor1 = LandscapeActor(landscapeView, freeRope1)
        actor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.setWorldX(0f)
        freeRopeActor1.setWorldY(0f)
        freeRopeActor1.setWorldZ(actor.getWorldZ());

        val freeRopePoints2 = ArrayList<Vector2>()
        for (i in 0 until 8) {
            freeRopePoints2.add(
                Vector2(
                    kiteActor.getWorldX() + convex.getPoints()[2].coords[0],
                    kiteActor.getWorldY() + convex.getPoints()[2].coords[1] + i * 24f
                )
            )
        }
        val freeRope2 = Path(true)
        freeRope2.setColor(0xffffff)
        freeRope2.setThickness(4f)
        freeRope2.setSegments(4)
        freeRope2.setPoints(freeRopePoints2.toTypedArray())

        freeRopeActor2 = LandscapeActor(landscapeView, freeRope2)
        actor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.setWorldX(0f)
        freeRopeActor2.setWorldY(0f)
        freeRopeActor2.setWorldZ(actor.getWorldZ())

        // Textures arrive only when the loader signals it has finished, so the shapes can exist
        // untextured until then.
        val assetLoader = AssetLoader(landscapeView.renderer, villageLandscape.getDirectory() + "/kite", 4)
        assetLoader.onFinishSignal.listen {
            val lib = assetLoader.library
            convex.setTexture(lib["rhomb_classic"])
            freeRope1.setTexture(lib["rope1"])
            freeRope2.setTexture(lib["rope2"])
        }
        assetLoader.start()
    }

    private fun buildRigging() {
        // A second call does nothing while the rigging is already built.
        if (deployed) return
        deployed = true

        val convex = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, .5f, 1f, .3f, -1.2f, -25f)

        val handPoint = armature.getPoint("object_l")
        val kitePos = kiteActor.getWorldPositionXY()
        val tipOffset = convex.getPoints()[2]
        val rotation = kiteActor.getRotation()
        // tipPoint is the kite's bottom tip in world space after rotation. Every rope is attached at this
        // point.
        val tipPoint = kitePos + tipOffset.rotate(rotation)

        val path = ropeActor.content as Path
        // The fraction i/14 spaces the points evenly: i = 0 is the hand, i = 7 the midpoint and i
        // = 14 the tip.
        for (i in 0..14) {
            path.getPoints()[i] = handPoint + (tipPoint - handPoint).times(i.toFloat() / 14f)
        }

        ropeActor.setVisible(true);
        // The joint handles are collected so applyJointLengths and removeRigging can reach them.
        joints.addAll(ropeActor.addRopeShape(path.getLength(), .1f, Vector2(0f, 10f), 0f, true, true));
        // Ties rope point 14 to the kite's tip vertex.
        kiteActor.addJointBall(ropeActor, 0, 14, convex.getPoints()[2], Vector2(0f, 0f));

        // assign flying rope shape
        val path1 = freeRopeActor1.content as Path;
        // Each tail rope starts collapsed onto the tip, gets twice the main rope's length and is
        // joined to the kite by its point 0.
        path1.getPoints().fill(tipPoint);
        freeRopeActor1.setVisible(true);
        joints.addAll(freeRopeActor1.addRopeShape(path.getLength() * 2, .1f, Vector2(0f, 18f), 1.3f, true));
        kiteActor.addJointBall(freeRopeActor1, 0, 0, convex.getPoints()[2], Vector2(0f));

        val path2 = freeRopeActor2.content as Path
        path2.getPoints().fill(tipPoint)
        freeRopeActor2.setVisible(true);
        joints.addAll(freeRopeActor2.addRopeShape(path.getLength() * 2, .1f, Vector2(0f, 12f), 1.3f, true));
        kiteActor.addJointBall(freeRopeActor2, 0, 0, convex.getPoints()[2], Vector2(0f));
    }

    private fun removeRigging() {
        // The kite itself stays visible. Clearing deployed hands its placement to RollUpState, or
        // otherwise to update's bone-follow branch.
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()

        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        deployed = false
    }

    private val joints: MutableList<Long> = ArrayList()

    private val armature = Armature()

    /** Grandpa's bones in world x and y, mirrored with his facing. */
    private inner class Armature {
        // The bone's local offset is scaled and mirrored in x. For example, bone x 10 at scale 0.5
        // facing sign -1 gives an x offset of -5.
        fun getPoint(bone: String): Vector2 {
            val p = spine.getBonePosition(bone, 0f)
            val side = MathUtils.directionSign(spineActor.direction)
            return Vector2(spineActor.worldX + p[0] * spineActor.scale * side, spineActor.worldY + p[1] * spineActor.scale)
        }
    }

    /**
     * Sets the same factor on every joint. Before the rigging is built the list is empty and
     * nothing happens.
     */
    private fun applyJointLengths(lengthFactor: Float) {
        val world = PhysicsSystem.getEngine().world
        for (joint in joints) {
            world.setJointLengthFactor(joint, lengthFactor)
        }
    }

    inner class RollUpState : ActionTask() {
        override val name = "rollUp"

        override fun identifier(): String {
            return name
        }

        override fun update(dt: Float) {
            val rollSeconds = 5f
            rollProgress += dt
            // This goes from 1 down to 0 over rollSeconds = 5 seconds, for example 0.75 after 1.25 s,
            // and pulls the ropes in.
            val lengthFactor = 1 - MathUtil.clamp(rollProgress / rollSeconds, 0f, 1f)
            applyJointLengths(lengthFactor)
            // Removal happens once, on the first frame at or past 5 seconds, and the kite's easing
            // starts in that same frame.
            if (deployed && rollProgress >= rollSeconds) {
                removeRigging();
            }
            var rollDone = false
            // Once the ropes are gone, bring the kite back to the hand
            if (!deployed) {
                val centerPoint = armature.getPoint("center_obj")
                val destRotation = maxTilt * -MathUtils.directionSign(actor.getDirection())
                val kite = kiteActor
                val lambda = 4f

                // The factor exp(-4·dt) is about 0.67 for dt 0.1, so each such step keeps about
                // two thirds of the remaining offset from the bone.
                val factor = exp(-dt * lambda);
                kite.setWorldX(centerPoint.coords[0] + (kite.getWorldX() - centerPoint.coords[0]) * factor);
                kite.setWorldY(centerPoint.coords[1] + (kite.getWorldY() - centerPoint.coords[1]) * factor);

                val rot = MathUtil.lerpAngle(destRotation, kite.getRotation(), exp(-dt * lambda))
                kite.setRotation(rot);
                val eps = 1f;
                // The check uses a tolerance of 1 for x and y, and for rotation it is measured
                // against 0 rather than destRotation.
                rollDone = abs(kite.getWorldX() - centerPoint.coords[0]) < eps &&
                    abs(kite.getWorldY() - centerPoint.coords[1]) < eps &&
                    abs(kite.getRotation() - 0f) < eps
            }
            // The task advances only once rollDone holds.
            advanceUntil(dt) {
                rollDone;
            }
        }

        override fun execute() {
            // Restarts the shared counter so the length factor begins at 1 again.
            rollProgress = 0f
            trackManager.play(0, "stand", true)
        }
    }

    inner class UnrollState : ActionTask() {
        override val name = "unroll"

        override fun identifier(): String {
            return name
        }

        override fun update(dt: Float) {
            val rollSeconds = 5f
            rollProgress += dt
            // The factor runs 0 to 1 over 5 seconds, for example 0.4 after 2 seconds, and the task
            // is done at 5.
            val lengthFactor = MathUtil.clamp(rollProgress / rollSeconds, 0f, 1f)
            applyJointLengths(lengthFactor)
            val done = rollProgress >= rollSeconds
            advanceUntil(dt) {
                done
            }
        }

        override fun execute() {
            rollProgress = 0f
            // buildRigging must run first so the joints list is filled before the lengths are set.
            buildRigging()
            applyJointLengths(0f) // start with the joints fully shortened
            trackManager.play(0, "stand", true)
        }
    }

    inner class ShowKiteState : ActionTask() {
        override val name = "showKite"
        override fun identifier(): String {
            return name
        }

        /**
         * Finishes in the same call, so the next queued task starts right away.
         */
        override fun execute() {
            kiteActor.setVisible(true)
            finish()
        }
    }

    companion object {
        /**
         * The kite's resting rotation magnitude, used by update and RollUpState.
         */
        private val maxTilt = 0.6981317f
    }
}
