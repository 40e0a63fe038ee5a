/*
 * Drives a horse through one scenario chosen by startType: 0 and 1 enter from a screen edge on the
 * road grid, 2 to 5 pull a cart or sleigh carrying grandpa along the road, 6 walks in on the
 * pasture and 7 idles there; any other value throws. prepare loads the vehicle skeleton for 2 to 5
 * and hands it a setup callback that attaches grandpa and the horse to it. onStart places the
 * actor and queues commands. doTick keeps the vehicle aligned and in step with the horse, and
 * onDeactivate detaches and disposes the vehicle. Off-vehicle horses refill their queue from
 * initAnimations.
 */
package horse

import actors.Actor
import app.village.animal.AnimalScript
import app.grandpa.GrandpaActor
import geom.Vector2
import kotlin.random.nextInt
import util.RandomUtil
import random.WeightedRandom
import rs.core.log
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.MoveSegment
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.animal.task.WaitCommand
import util.MathUtils
import util.Settings

class HorseScenario(horse: Horse, private var startType: Int) : HorseBase(horse) {
    private var vehicle: Actor? = null
    private var variant: String? = null

    /**
     * altSet is true only for startType 6 or 7, the pasture cases, and selects which id array
     * spots holds.
     */
    private val altSet = listOf(6, 7).contains(startType)
    private val spots = if (altSet)
                    arrayOf(15, 29, 30, 31, 37, 38, 39)
                else
                    arrayOf(5, 0, 23, 1, 21)

    fun setVariant(value: String?) {
        variant = value
    }

    /**
     * True for startType 2 through 5; 6 and 7 fall outside the upper bound.
     */
    val isOnVehicle: Boolean
        get() = 2 <= startType && startType < 6

    /**
     * Adds Horse.animations entries 0, 1, 3 and 4 to the inherited set.
     */
    override fun getMoveAnimationNames(): Set<String>
        {
            return super.getMoveAnimationNames() + setOf(Horse.animations[0], Horse.animations[1], Horse.animations[3], Horse.animations[4])
        }

    private val grandpa: GrandpaActor
        get() = worldModel.grandpaActor

    private fun attachGrandpa(vehicleActor: Actor, dx: Float, dy: Float, scale: Float) {
        // The slot scale is the caller's factor times grandpa's scale over the vehicle's scale,
        // negated; factor 1 with grandpa at 1 on a vehicle at 2 gives -0.5.
        vehicleActor.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -scale * grandpa.scale / vehicleActor.scale, 180f, 0f, 0f, dx, dy, 0f, true, grandpa.spineObject)
    }

    private fun attachHorse(vehicleActor: Actor) {
        // The standalone horse is hidden because its skeleton is now drawn in the vehicle slot;
        // detachHorse shows it again.
        horse.isVisible = false
        vehicleActor.spineObject.attachSkeletonToSlot("horse", "horse", 0f, horse.scale / vehicleActor.scale, 0f, 0f, 0f, 0f, 0f, 0f, true, horse.spineObject)
    }

    private fun detachGrandpa(vehicleActor: Actor) {
        vehicleActor.spineObject.removeSkeletonFromSlot("Grandpa")
    }

    private fun detachHorse(vehicleActor: Actor) {
        vehicleActor.spineObject.removeSkeletonFromSlot("horse")
        spineActor.isVisible = true
    }

    private fun setupCartActor(cart: Actor) {
        cart.isVisible = true
        // The cart picks one of three skins at random on each setup.
        cart.spineObject.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
        cart.spineObject.setAnimation(0, "default", true)
        layer.addChild(cart)
        grandpa.playAnimation("sleigh/idle")
        // When grandpa's animation completes, the scenario finishes; the sleigh is hooked up the
        // same way.
        grandpa.setOnComplete(::onCartDone)
        attachGrandpa(cart, -150f, -500f, 1f)
        attachHorse(cart)
    }

    private fun onCartDone() {
        finish()
    }

    private fun setupSleighActor(sleigh: Actor) {
        sleigh.isVisible = true
        sleigh.spineObject.setAnimation(0, "default", true)
        layer.addChild(sleigh)
        grandpa.playAnimation("sleigh/idle")
        grandpa.setOnComplete(::onSleighDone)
        attachGrandpa(sleigh, -200f, -500f, 0.75f)
        attachHorse(sleigh)
    }

    private fun onSleighDone() {
        finish()
    }

    /**
     * Uses the UI scale setting instead of the inherited value.
     */
    override val actorScale: Float get() {
        return Settings.getUiScale()
    }

    /**
     * Queues seven rounds of step one, a wait, step two and another wait, each wait from 2000 up
     * to but not including 10000, then one pasture stop, 29 commands in total.
     */
    private fun scheduleIdleWalks() {
        for (i in 0..6) {
            enqueueCommand(FirstStepState())
            enqueueCommand(WaitCommand(random.nextInt(2000, 10000)))
            enqueueCommand(SecondStepState())
            enqueueCommand(WaitCommand(random.nextInt(2000, 10000)))
        }
        enqueueCommand(PastureStopState())
    }

    override fun onStart() {
        if (Settings.logEnabled && verbose) {
            log("===" + actor.name + ".doStart(" + startType + ")")
        }
        // The actor is hidden first; the step and kick states set it visible again when they
        // start.
        actor.isVisible = false
        speed = spineActor.defaultSpeed
        stopMotion()
        when (startType) {
            0, 1 -> {
                setPathGrid(worldModel.graph.createPathGrid(worldModel.roadNodes))
                // sign is 1 for startType 0 ((1-0)*2-1) and -1 for startType 1; 1 picks the left
                // edge at x 0, -1 the right edge at the view width.
                val sign = (1 - startType) * 2 - 1
                val edgeX: Float
                if (sign > 0) edgeX = 0f else edgeX = landscapeView.getWidth()
                val edgePoint = Vector2(edgeX, 0f)
                // Each of five passes snaps the XZ position onto the road grid, sets Z from the
                // snapped point plus offset, and puts screenX at the edge point in layer-local
                // space.
                for (k in 0..4) {
                    val ground = pathGrid.snap(actor.worldPositionXZ)
                    actor.worldZ = ground.data[1] + offset.data[1]
                    actor.screenX = this.layer.globalToLocal(edgePoint).data[0]
                }
                // Pushes the actor half its width further off screen: left of the left edge for
                // sign 1, right of the right edge for -1.
                actor.screenX -= sign * actor.screenWidth / 2f
                setDirection(MathUtils.signToDirection(sign))
                enqueueCommand(SetModeTask("run"))
                // In the road set, entering from the left targets index 3 (id 1) and entering from
                // the right targets index 1 (id 0).
                val entrySpot = if (sign > 0) spots[spots.size - 2] else spots[1]
                enqueueCommand(MoveAction(entrySpot, MoveAction.MoveType.MOVE))
                enqueueCommand(MoveSegment())
                enqueueCommand(SetModeTask("walk"))
            }
            // Starts off the left edge facing direction 2, routes to the last road node, then
            // moves to 22 offset by 150 in x and finishes; Z takes the snapped point without the
            // offset used by the 0 and 1 case.
            2, 4 -> {
                setPathGrid(worldModel.graph.createPathGrid(worldModel.roadNodes))
                val edgePoint = Vector2(0f, 0f)
                for (k in 0..4) {
                    val ground = pathGrid.snap(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = ground.data[1]
                    actor.screenX = this.layer.globalToLocal(edgePoint).data[0]
                }
                actor.screenX -= actor.screenWidth / 2f
                setDirection(2)
                enqueueCommand(RouteToNodeTask(worldModel.roadNodes.last()))
                val action = MoveAction(22, MoveAction.MoveType.MOVE_OFFSET)
                action.setOffset(Vector2(150f, 0f))
                enqueueCommand(action)
                enqueueCommand(FinishAction())
            }
            // Mirror of the 2 and 4 case: starts past the right edge, faces direction 1, routes to
            // the first road node and targets 24 with a -150 x offset.
            3, 5 -> {
                setPathGrid(worldModel.graph.createPathGrid(worldModel.roadNodes))
                val edgeX = landscapeView.getWidth()
                val edgePoint = Vector2(edgeX, 0f)
                for (k in 0..4) {
                    val ground = pathGrid.snap(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = ground.data[1]
                    actor.screenX = this.layer.globalToLocal(edgePoint).data[0]
                }
                actor.screenX += actor.screenWidth / 2f
                setDirection(1)
                enqueueCommand(RouteToNodeTask(worldModel.roadNodes.first()))
                val action = MoveAction(24, MoveAction.MoveType.MOVE_OFFSET)
                action.setOffset(Vector2(-150f, 0f))
                enqueueCommand(action)
                enqueueCommand(FinishAction())
            }
            // Both pasture entries start past the right edge, facing direction 1 at the Z of a
            // random spot, then move to 43 and end with a no-op.
            6 -> {
                setPathGrid(worldModel.graph.createPathGrid(worldModel.pastureNodes))
                // far_walk sets screenX to the raw view width without layer conversion, and never
                // runs.
                if (variant == "far_walk") {
                    actor.worldZ = pathGrid.getNode(spots.random()).position.data[1]
                    actor.screenX = landscapeView.getWidth()
                    actor.screenX += actor.screenWidth / 2f
                    setDirection(1)
                    enqueueCommand(MoveAction(43, MoveAction.MoveType.MOVE))
                    enqueueCommand(MoveSegment())
                    enqueueCommand(SetModeTask("walk"))
                    enqueueCommand(NoOpAction())
                }
                else {
                    var edgeX = landscapeView.getWidth()
                    val edgePoint = Vector2(edgeX, 0f)
                    val spot1 = pathGrid.getNode(spots[1]).position
                    actor.worldZ = pathGrid.getNode(spots.random()).position.data[1]
                    actor.screenX = this.layer.globalToLocal(edgePoint).data[0]
                    // Keeps the starting X no less than the X of the node at spots[1].
                    actor.worldX = Math.max(actor.worldX, spot1.data[0])
                    actor.screenX += actor.screenWidth / 2f
                    setDirection(1)
                    // nextInt(10) returns 0 to 9, so the horse runs toward 43 one time in ten.
                    if (random.nextInt(10) == 0) {
                        enqueueCommand(SetModeTask("run"))
                    }
                    enqueueCommand(MoveAction(43, MoveAction.MoveType.MOVE))
                    enqueueCommand(MoveSegment())
                    enqueueCommand(SetModeTask("walk"))
                    enqueueCommand(NoOpAction())
                }
            }
            // Z comes from a random spot, screenX from a random point across the view, and facing
            // is randomly 1 or 2.
            7 -> {
                // idle walk here
                setPathGrid(worldModel.graph.createPathGrid(worldModel.pastureNodes))
                actor.worldZ = pathGrid.getNode(spots.random()).position.data[1]
                actor.screenX = RandomUtil.range(0f, landscapeView.getWidth())
                setDirection(listOf(1, 2).random())
                scheduleIdleWalks()
            }
            else -> {
                throw IllegalArgumentException("Unknown start type: $startType")
            }
        }
        super.onStart()
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        // During waits the swipe tracker eases toward zero at rate 6, with dt divided by 1000;
        // waits and moves both refresh horse track 2.
        if (stateMachine.current is WaitCommand) {
            swipeTracker.approach(Vector2(0f), 6f, dt / 1000f)
            horse.updateTracks(2)
        } else if (stateMachine.current is MoveAction) {
            horse.updateTracks(2)
        }

        // A loaded vehicle copies the horse's direction and position on every tick, with Z one
        // less than the horse's.
        vehicle?.direction = actor.direction
        vehicle?.worldX = actor.worldX
        vehicle?.worldY = actor.worldY
        vehicle?.worldZ = actor.worldZ - 1
        val spineObject = vehicle?.spineObject
        if (spineObject != null) {
            val current = spineObject.state.getCurrent(0)
            val entry = spineActor.trackEntries[0]
            // Either track can be empty, so track 0 time is copied only when both have an entry,
            // keeping the vehicle clip in phase with the horse.
            if (entry != null && current != null) {
                current.trackTime = entry.trackTime
            }
        }
    }

    override fun onDeactivate() {
        horse.updateTracks(1)

        vehicle?.let {

            // Grandpa's animation is reset only when the scenario was not cancelled; detaching
            // both skeletons before dispose makes the horse visible again.
            if (!isCancelled) {
                grandpa.resetAnimation()
            }
            detachGrandpa(it)
            detachHorse(it)
            it.dispose()
        }
    }

    override fun initAnimations() {
        // Vehicle scenarios queue nothing here; they end through grandpa's completion callback or
        // FinishAction.
        if (isOnVehicle) return
        // After more than 120 elapsed seconds the horse stops picking activities: it queues
        // TurnAction(2), runs to node 32 (pasture set) or 22 (road set) and finishes.
        if (elapsedSeconds > 120) {
            enqueueCommand(TurnAction(2))
            enqueueCommand(SetModeTask("run"))
            if (altSet) {
                enqueueCommand(RouteToNodeTask(32))
            } else {
                enqueueCommand(RouteToNodeTask(22))
            }
            enqueueCommand(FinishAction())
            return
        }
        // Weights 2:1:1 give a move about half the time and idle walks or kicks about a quarter
        // each.
        when (WeightedRandom(arrayOf(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2))).next()) {
            0 -> { // move
                // Redraws random spots until one differs from the nearest; with nearest 0 in the
                // road set, the result is 5, 23, 1 or 21.
                var id = pathGrid.findNearestNode(worldPosition, spots.toList())
                val nearest = id
                while (id == nearest) {
                    id = spots.random()
                }
                enqueueCommand(RouteToNodeTask(id))
                enqueueCommand(MoveSegment())
            }
            1 -> { // idle walk here
                scheduleIdleWalks()
            }
            2 -> { // kick state
                // The range is inclusive, so one to three kicks.
                val kicks = random.nextInt(1..3)
                enqueueCommand(KickState(kicks))
            }
        }
    }

    inner class KickState(private val count: Int) : ActionTask() {
        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override val name: String = "kicks(" + count + ")"

        /**
         * Calls play once, then count more times with a fourth true argument; count 2 makes three
         * play calls.
         */
        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.animations[3], false)
            for (i in 1..count) {
                trackManager.play(0, Horse.animations[3], false, true)
            }
        }
    }

    override fun prepare() {
        super.prepare()
        // Only the vehicle types create a skeleton, at the actor's scale: 2 and 3 load the cart
        // and 4 and 5 the sleigh. onStart's 2/4 and 3/5 pairs each therefore hold one cart case
        // and one sleigh case.
        when (startType) {
            2, 3 -> {
                vehicle = createSkeleton("cart", "cart", "default", actor.scale, ::setupCartActor)
            }
            4, 5 -> {
                vehicle = createSkeleton("sleigh", "sleigh", "default", actor.scale, ::setupSleighActor)
            }
        }
    }

    companion object

}
