/*
 * Scripts a pasture cow that wanders until milking events arrive. Each initAnimations call either
 * routes it to another random pasture node or queues a run of step clips, and once more than 180 s
 * have elapsed it routes to node 32 and finishes. onStart picks the entry placement from startType
 * and startMode, queues the first commands, and only then registers for the two milking events;
 * onDeactivate unregisters them. On cow_init_milk the queue is cleared and the cow is placed at,
 * or walked to, the scene's cow node, and milkReady is raised once it is there. initAnimations
 * then idles or moos while milking lasts. cow_finish_milk queues a moo and a move to node 31, and
 * wandering resumes.
 */
package app.grandma

import app.village.animal.AnimalActor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.MoveSegment
import app.animal.task.RouteToNodeTask
import app.animal.task.StayTask
import app.animal.task.WaitCommand
import util.FloatRange
import math.MathUtil
import util.Settings
import app.event.ActionQueue
import grandma.GrandmaMilkCow
import kotlin.math.min
import kotlin.random.Random
import random.WeightedRandom
import geom.Vector2
import rs.core.logDebug
import actors.Actor
import actors.SpineAnimationData

/**
 * Cow that reacts to the "cow_init_milk" and "cow_finish_milk" events of the action queue
 * and otherwise wanders between the pasture nodes.
 */
class GrandmaMilkCowActor(actor: Actor, startType: Int, ) : CowBaseActor(actor), ActionQueue.EventListener {
    companion object {
        private val tailWaitRange = MathUtil.floatPair(8f, 12f)
        /** The 8-12 s wait between the cow's tail clips. */
        fun getTailWaitRange(): FloatRange {
            return tailWaitRange
        }
    }

    /**
     * The same actor cast to CowActor in init; the cast throws ClassCastException if the actor is
     * of any other type.
     */
    private val cowActor: CowActor

    /** The world and the cow's actor under the names this script reads them by. */
    private val world = object {
        fun getNodeGraph() = worldModel.graph
        fun getPastureNodes() = worldModel.pastureNodes
    }
    private val displayObject get() = spineActor
    /**
     * Set true once the cow stands at the milking spot. It is reset only by cow_init_milk, so
     * after cow_finish_milk isMilkReady keeps its last value until the next milking starts.
     */
    private var milkReady = false
    /**
     * True from cow_init_milk until cow_finish_milk; it switches initAnimations from wandering to
     * milking idles.
     */
    private var milking = false

    /**
     * Start variant, 0, 1 or 2; see [onStart].
     */
    private var startType = startType
    /**
     * Only the value "far_graze" is checked. It selects the far walk-in for start type 0, makes
     * initAnimations queue nothing, and makes the cow visible at the end of onStart.
     */
    private var startMode: String? = null
    /**
     * Counts the moo choices made during one milking, which raises the chance of the big moo; it
     * is reset to zero on each cow_init_milk.
     */
    private var mooCount = 0

    override fun onEvent(e: ActionQueue.Action) {
        if (verbose || actor.isDebug()) {
            logDebug("===" + displayObject.name + ".onEvent(" + e.getName() + ")")
        }
        val type = e.getName()
        // Any other event name falls through both branches with no effect.
        if (type == "cow_init_milk") {
            // The script must be a GrandmaMilkCow or the cast throws; the value is read as
            // unsigned so the bit test uses UInt masks.
            val flags = e.getValue().toUInt()
            val milkScene = e.getScript() as GrandmaMilkCow
            milking = true
            milkReady = false
            mooCount = 0
            // Clearing drops the queued wander or walk commands, so the milking commands queued
            // below run next.
            stateMachine.clear()
            // bit 0 of the argument: place the cow directly instead of walking it there
            if (flags and 1u != 0u) {
                // The target is the scene's cow node plus its offset, shifted 80 right for node 25
                // and 80 left otherwise. For example, node 25 with offset (10, 0) lands 90 right
                // of the node point.
                displayObject.setWorldPositionXZ(world.getNodeGraph().getNode(milkScene.getCowIndex()).getPoint().plus(milkScene.getCowOffset()).plus(Vector2(if (milkScene.getCowIndex() == 25) 80f else -80f, 0f)))
                // Tracks are stopped and the facing set before the stay, so no walk clip keeps
                // playing after the jump.
                trackManager.stopAll()
                direction = 2
                enqueueCommand(StayTask(true))
                setState(IdleCommand())
                milkReady = true
            } else {
                val offsetX = if (milkScene.getCowIndex() == 25) 80f else -80f
                // The walk target keeps only the x of the scene offset plus the same ±80 shift,
                // with the second coordinate 0.
                val milkOffset = Vector2(milkScene.getCowOffset().getCoords()[0] + offsetX, 0f)
                if (milkScene.getCowIndex() == 25) {
                    // For node 25 the cow first jumps to node 11 shifted by (-190, -100) and then
                    // moves with MoveAction. Any other node is reached by a routed path from
                    // wherever the cow stands.
                    displayObject.setWorldPositionXZ(pathGrid.getNode(11).getPoint().plus(Vector2(-190f, -100f)))
                    this.direction = 2
                    enqueueCommand(MoveAction(milkScene.getCowIndex(), milkOffset))
                    enqueueCommand(MoveSegment())
                    setState(IdleCommand())
                } else {
                    enqueueCommand(RouteToNodeTask(milkScene.getCowIndex(), milkOffset, true))
                    enqueueCommand(MoveSegment())
                }
                // milkReady is set only after the walk commands ahead of it finish; the direct
                // placement branch sets it at once.
                enqueueCallback { milkReady = true }
            }
        } else if (type == "cow_finish_milk") {
            milking = false
            stateMachine.clear()
            // milkReady is not cleared here; only the milking flag drops, so initAnimations
            // returns to wandering.
            enqueueCommand(MooTask("idle/moo_2_big"))
            this.playAnimation("walk/default_head")
            enqueueCommand(MoveAction(31, MoveAction.MoveType.MOVE))
            setState(IdleCommand())
        }
    }

    /**
     * The listener is removed before the base teardown, and track 1 is updated last.
     */
    override fun onDeactivate() {
        actionQueue.removeListener(this)
        super.onDeactivate()
        cowActor.updateTracks(1)
    }

    override val actorScale: Float
        get() {
            return Settings.getUiScale()
        }

    override fun onStart() {
        // Hidden at start; only far_graze makes it visible again at the end of this method.
        displayObject.setVisible(false)
        speed = actor.getDefaultSpeed()
        stopMotion()
        when (startType) {
            // Start type 0 enters at the z of the first pasture node facing direction 1. far_graze
            // starts instead at x 700 with five rounds of step 1 and step 2, each followed by a 5
            // s wait.
            0 -> if (startMode != "far_graze") {
                direction = 1
                val firstIndex = world.getPastureNodes().first()
                displayObject.setWorldZ(pathGrid.getNode(firstIndex).getPoint().getCoords()[1])
                displayObject.setWorldX(actor.getCenterXOffViewport(2))
                // Scans the pasture nodes in list order and keeps the last one whose x lies left
                // of the start x, with 39 as the fallback. For example, x values 100, 300 and 500
                // with start x 350 give the 300 node.
                var nodeIndex = 39
                for (indexOfNode in world.getPastureNodes()) {
                    val node = pathGrid.getNode(indexOfNode).getPoint()
                    if (node.getCoords()[0] >= displayObject.getWorldX()) {
                        break
                    }
                    nodeIndex = indexOfNode
                }
                enqueueCommand(MoveAction(nodeIndex, MoveAction.MoveType.MOVE))
                enqueueCommand(SlowWalkAction())
            } else {
                val firstIndex = world.getPastureNodes().first()
                displayObject.setWorldZ(pathGrid.getNode(firstIndex).getPoint().getCoords()[1])
                displayObject.setWorldX(700f)
                direction = 1
                enqueueCommand(SlowWalkAction())
                for (i in 0..4) {
                    enqueueCommand(WalkStep1Action())
                    enqueueCommand(WaitCommand(5000))
                    enqueueCommand(WalkStep2Action())
                    enqueueCommand(WaitCommand(5000))
                }
            }

            // Mirrors type 0 from the other side. It scans the reversed list and keeps the last
            // node right of the start x, with 31 as the fallback.
            1 -> {
                this.direction = 2
                val firstIndex = world.getPastureNodes().first()
                displayObject.setWorldZ(pathGrid.getNode(firstIndex).getPoint().getCoords()[1])
                displayObject.setWorldX(actor.getCenterXOffViewport(1))
                var nodeIndex = 31
                for (indexOfNode in world.getPastureNodes().reversed()) {
                    val node = pathGrid.getNode(indexOfNode).getPoint()
                    if (node.getCoords()[0] <= displayObject.getWorldX()) {
                        break
                    }
                    nodeIndex = indexOfNode
                }
                enqueueCommand(MoveAction(nodeIndex, MoveAction.MoveType.MOVE))
                enqueueCommand(SlowWalkAction())
            }

            2 -> {
                // Start type 2 begins 150 left of node 11 facing direction 2 and routes to node
                // 42.
                displayObject.setWorldPositionXZ(pathGrid.getNode(11).getPoint())
                displayObject.setWorldX(displayObject.getWorldX() - 150f)
                direction = 2
                enqueueCommand(RouteToNodeTask(42))
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        // The milking listeners are added only after the start commands are queued and
        // super.onStart has run.
        super.onStart()
        actionQueue.addListener("cow_init_milk", this)
        actionQueue.addListener("cow_finish_milk", this)
        if (startMode == "far_graze") {
            displayObject.setVisible(true)
        }
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        // deltaMs are scaled by 0.001, so 16 units give a dt of 0.016.
        val dt = deltaMs.toFloat() * 0.001f
        // While a wait runs, the swipe tracker is pulled toward zero with factor 6 and track 2
        // advances; during moves and stays only track 2 advances.
        if (stateMachine.current is WaitCommand) {
            swipeTracker.approach(Vector2(0f), 6f, dt)
            cowActor.updateTracks(2)
        }
        if (stateMachine.currentTaskClass == MoveAction::class || stateMachine.current is StayTask) {
            cowActor.updateTracks(2)
        }
    }

    override fun initAnimations() {
        // far_graze cows queue nothing more than what onStart queued.
        if (startMode == "far_graze") {
            return
        }
        if (milking) {
            // While milking, nothing is queued until the cow has arrived and no grandma_milking
            // action is queued.
            if (milkReady && !actionQueue.contains("grandma_milking")) {
                // Half the time the head clip plays. Otherwise a moo is queued, big with chance
                // min(0.8, 0.2 × mooCount): 0.2 on the first moo choice and 0.8 from the fourth
                // on.
                if (Random.nextFloat() < 0.5f) {
                    playAnimation("walk/default_head")
                } else {
                    mooCount++
                    if (Random.nextFloat() < min(0.8f, mooCount * 0.2f)) {
                        enqueueCommand(MooTask("idle/moo_2_big"))
                    } else {
                        enqueueCommand(MooTask("idle/moo_1"))
                    }
                }
            }
        } else {
            // After 180 s the cow turns to direction 2 if it faces direction 1, routes to node 32
            // and finishes.
            if (elapsedSeconds > 180f) {
                if (direction == 1) {
                    enqueueCommand(TurnAction(2))
                }
                enqueueCommand(RouteToNodeTask(32))
                enqueueCommand(FinishAction())
                return
            }
            // Weights 2 and 1 pick a pasture walk two times in three and the step sequence one
            // time in three.
            val mode = WeightedRandom<Int>(arrayOf(Pair(2f, 0), Pair(1f, 1))).next()
            when (mode) {
                0 -> {
                    // Random pasture nodes are drawn until one differs from the nearest node, so
                    // the route always leads elsewhere.
                    val previousNodeIndex = pathGrid.findNearestNode(worldPosition, world.getPastureNodes().toList())
                    var nodeIndex = previousNodeIndex
                    while (nodeIndex == previousNodeIndex) {
                        nodeIndex = world.getPastureNodes().random()
                    }
                    enqueueCommand(RouteToNodeTask(nodeIndex))
                    enqueueCommand(MoveSegment())
                }

                1 -> {
                    var count = 0
                    // Seven rounds of step 1 and step 2, each followed by a random wait from 2000
                    // ms up to 10000 ms, then the stop clip.
                    while (count < 7) {
                        enqueueCommand(WalkStep1Action())
                        enqueueCommand(WaitCommand(random.nextInt(2000, 10_000)))
                        enqueueCommand(WalkStep2Action())
                        enqueueCommand(WaitCommand(random.nextInt(2000, 10_000)))
                        count++
                    }
                    enqueueCommand(WalkPastureStopAction())
                }
            }
        }
    }

    override fun getMoveAnimationNames(): Set<String> {
        // Adds the clips that WalkStep1Action and WalkStep2Action play to the base set of move
        // animations.
        return super.getMoveAnimationNames() + setOf(CowActor.getAnimationNames()[0], CowActor.getAnimationNames()[1])
    }

    fun isMilkReady(): Boolean {
        return milkReady
    }

    /**
     * Must be called before onStart to take effect there, since onStart and initAnimations both
     * read startMode.
     */
    fun setStartMode(startMode: String?) {
        this.startMode = startMode
    }

    /**
     * Plays cow clip 0 once on track 0 and resets timer 2 of the cow actor; each update advances
     * track 0 and updates track 2.
     */
    inner class WalkStep1Action : ActionTask() {

        override val taskName: String = "walkStep1"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            cowActor.updateTracks(2)
        }

        override fun identifier(): String {
            return taskName
        }

        override fun start() {
            trackManager.play(0, SpineAnimationData(CowActor.getAnimationNames()[0], false))
            cowActor.resetTimer(2)
        }
    }

    /**
     * Same as WalkStep1Action with clip 1, but timer 2 is left as it is.
     */
    inner class WalkStep2Action : ActionTask() {

        override val taskName: String = "walkStep2"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            cowActor.updateTracks(2)
        }

        override fun identifier(): String {
            return taskName
        }

        override fun start() {
            trackManager.play(0, SpineAnimationData(CowActor.getAnimationNames()[1], false))
        }
    }

    /**
     * Plays cow clip 4 once on track 2 and advances only that track.
     */
    inner class WalkPastureStopAction : ActionTask() {

        override val taskName: String = "walkPastureStop"

        override fun update(dt: Float) {
            updateTrack(2, dt)
        }

        override fun identifier(): String {
            return taskName
        }

        override fun start() {
            trackManager.play(2, SpineAnimationData(CowActor.getAnimationNames()[4], false))
        }
    }

    /**
     * Sets the speed factor to 0.6 and, if track 0 plays walk/default, rescales that entry by
     * actorScale times the factor (UI scale 1.5 gives 0.9). It finishes within its own start call.
     */
    inner class SlowWalkAction : ActionTask() {

        override val taskName: String = "setSlowWalk"

        override fun identifier(): String {
            return taskName
        }

        override fun start() {
            actor.setSpeedFactor(0.6f)
            if (actor.getTrackAnimationNames()[0] == "walk/default") {
                val entry = actor.getTrackEntries()[0]
                if (entry != null) {
                    entry.setTimeScale(actorScale * actor.getSpeedFactor())
                }
            }

            finish()
        }
    }

    init {
        // world is declared above this block, so it is already set when the path grid is built
        // from the pasture nodes plus node 25.
        cowActor = actor as CowActor
        pathGrid = world.getNodeGraph().createPathGrid(world.getPastureNodes() + 25)
    }
}
