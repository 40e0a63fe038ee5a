/*
 * Has the grandpa build a snowman next to path node 8 in three animated parts and then walk home,
 * or ends at once when a snowman already stands. prepare loads the scene's own snowman skeleton
 * first. build then looks for another actor with the same name hash: it finishes at once, replaces
 * that actor when flag 2 is set, or queues the walk or spawn, a wait for the skeleton to load, the
 * three parts and the way home. snowmanKept records ownership, because once the snowman is kept on
 * stage or handed to the world model, dispose leaves it alone.
 */
package app.grandpa

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.landscape.head.HomeHumanScript
import geom.Vector2
import hashing.NameHasher
import kotlin.random.Random
import util.MathUtils
import app.mood.Mood
import util.RandomUtil
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class SnowmanScene(actor: Actor, private val mood: Mood, flags: Int) : GrandpaBaseScene("grandpa_snowman", actor, flags) {
    /**
     * False means the scene still owns the snowman, and dispose destroys it.
     */
    private var snowmanKept = false

    override fun dispose() {
        super.dispose()
        if (!snowmanKept) {
            snowman?.dispose()
        }
    }

    override fun initAnimations() {
        // Every step is queued in build, so this only adds a closing finish.
        enqueueCommand(FinishAction())
    }

    private fun cacheSnowman(snowman: Actor) {
        // Starts the repeating blink loop as soon as the skeleton has loaded.
        scheduleBlink(snowman.getSpineObject())
    }

    override fun build() {
        val snowmanName = "snowman_spn"
        val snowmanHash = NameHasher.hash(snowmanName)
        // Look for a snowman that is already on the stage
        // (prepare has loaded this scene's own snowman by now: it is not one already standing)
        val existing = layer.children.find { it.nameHash == snowmanHash && it !== snowman } as? Actor
        snowman = existing ?: snowman
        if (existing != null) {
            // With flag 2 the standing snowman is replaced; without it the standing one stays and
            // the scene ends before queuing anything.
            if (hasFlag(2)) {
                existing.dispose()
                snowman = null
            } else {
                snowmanKept = true
                finish()
                return
            }
        }
        val defaultSnowmanPosition = Vector2(100f, -81f)
        // Flag 1 places the grandpa at node 8 with the offset directly, facing direction 2;
        // otherwise he walks there and then turns to 2.
        if (hasFlag(1)) {
            spawnWithOffset(8, defaultSnowmanPosition)
            direction = 2
        } else {
            exitHome()
            if (mood.isTired() && !head().hasAttachedSide) {
                enqueueCommand(StretchAction())
            }
            val move = MoveAction(8, MoveAction.MoveType.MOVE_OFFSET)
            move.setOffset(defaultSnowmanPosition)
            enqueueCommand(move)
            enqueueCommand(TurnState(2))
        }
        // The parts drive the snowman skeleton as well, so they must wait until it has loaded.
        enqueueCommand(WaitAttachmentsAction())
        enqueueCommand(SnowmanAction("part_1"))
        enqueueCommand(SnowmanAction("part_2"))
        enqueueCommand(SnowmanAction("part_3"))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
        spine.setUseCulling(false)
    }

    override fun prepare() {
        super.prepare()
        if (snowman == null) {
            snowman = loadSkeleton("snowman", "idle", 1f) { cacheSnowman(it) }?.also { it.setName("snowman_spn") }
        }
    }

    inner class WaitAttachmentsAction : ActionTask() {
        override val name = "waitAttachments"

        override fun update(dt: Float) {
            // A null snowman compares as false here, so the task keeps polling.
            if (snowmanSpine?.isLoaded() == true) {
                setState(IdleCommand())
            }
        }
    }

    inner class SnowmanAction(private val animId: String) : ActionTask() {
        override val name: String = "action($animId)"

        override fun start() {
            // Zeroes all three velocity components so leftover swipe motion does not carry into
            // the build.
            val velocity = swipeTracker.getVelocity()
            velocity.getValues()[0] = 0f
            velocity.getValues()[1] = 0f
            velocity.getValues()[2] = 0f
            trackManager.play(0, "snowman/" + animId, false)
            snowman?.setVisible(true)
            snowmanSpine?.setUseCulling(false)
            // The snowman is placed relative to node 8, so a node at (200, 50) puts it at world x
            // 290 and z -30.
            val point = pathGrid.getNode(8).getPosition()
            snowman?.let {
                it.setScale(character.getScale())
                it.setWorldX(point.getValues()[0] + 90f)
                it.setWorldZ(point.getValues()[1] + -80f)
                it.setDirection(MathUtils.sideIndex(character.getDirection()))
            }
            // Grandpa and snowman play the same part name, each on its own track 0.
            snowmanSpine?.setAnimation(0, animId, false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) {
                // The snowman is complete once the last part has played
                if (animId == "part_3") {
                    // Handing the snowman to the world model hands over its disposal too, hence
                    // snowmanKept.
                    scheduleHeadTurn(checkNotNull(snowmanSpine))
                    direction = 2
                    snowmanKept = true
                    worldModel.snowmanSpine = snowmanSpine
                    setBuildTimestamp()
                }
            }
        }
    }

    /**
     * Evaluated on every access, so it is null whenever snowman is.
     */
    private val snowmanSpine: SpineObject?
        get() = snowman?.getSpineObject()

    private fun setBuildTimestamp() {
        // Records the build time as a GMT timestamp under the snowman_build_timestamp key in the
        // landscape info.
        villageLandscape.info.setGmtTimestamp("snowman_build_timestamp")
    }

    private var snowman: Actor? = null

    companion object {
        fun scheduleBlink(snowmanSpine: SpineObject) {
            // Blinks run on track 1, apart from the body on track 0 and the head turns on track 2,
            // each after a random 1.5 to 8 s delay; the completion callback queues the next blink,
            // so the loop repeats.
            val entry = snowmanSpine.getState().addAnimation(1, "eye/blink", false, RandomUtil.range(1.5f, 8f))
            entry.runOnComplete { scheduleBlink(snowmanSpine) }
        }

        fun scheduleHeadTurn(snowmanSpine: SpineObject) {
            var delay = RandomUtil.range(10f, 40f)
            val entry: SpineTrackEntry
            // One call in three queues the bucket clip after 10 to 40 s, and the other calls
            // alternate the head.
            if (Random.nextInt(3) == 0) {
                entry = snowmanSpine.getState().addAnimation(2, "bucket", false, delay)
            } else {
                var anim = snowmanSpine.getState().getCurrent(2)?.animationName
                // Only the entry playing now on track 2 is checked: the turn back to the left
                // follows after just 1 to 6 s, while a turn to the right waits the full 10 to 40
                // s.
                if (anim == "head/to_right") {
                    anim = "head/to_left"
                    delay = RandomUtil.range(1f, 6f)
                } else {
                    anim = "head/to_right"
                }
                entry = snowmanSpine.getState().addAnimation(2, anim, false, delay)
            }
            // Each completion schedules the next movement, so head turns and bucket moves keep
            // repeating.
            entry.runOnComplete { scheduleHeadTurn(snowmanSpine) }
        }
    }
}
