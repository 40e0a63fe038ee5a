/*
 * Runs the dog's part of the fetch game with grandpa. Named ActionQueue events reach handleEvent,
 * which queues a series of commands and action tasks for each one. Most series clear actionDone
 * first and end with a callback that sets it, so isActionDone can be polled to see when the dog is
 * idle again. canCatch is armed when JumpAction or TakeStickAction starts, and is cleared by a
 * catch or by any finished task. The stick and sausage are shown as a spine attachment, the
 * stickAlpha value and a sausage slot on the dog.
 */
package dog

import app.event.ActionQueue
import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.BackwardTask
import app.animal.task.FaceTask
import app.animal.task.GoTask
import app.animal.task.LookTask
import app.animal.task.MoveAction
import app.animal.task.MoveSegment
import app.animal.task.SetModeTask
import app.animal.task.WaitCommand
import app.grandpa.GrandpaDogPlay
import color.ColorMath
import actors.Actor
import actors.SpineAnimationData
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import math.MathUtil
import geom.Vector2
import random.Chance
import rs.core.event.Signal

class DogFetchBehavior(dog: DogActor, flags: UInt = 0u) : DogScript(dog, flags.toInt()), ActionQueue.Listener {
    private var canCatch: Boolean = false
    private var actionDone = false
    val events = Signal()

    private val coinFlip = Chance(1)
    private var sausageVisible = true

    /**
     * Keeps the flag and the slot's alpha in step: true gives alpha 1 and false gives alpha 0,
     * with nothing in between.
     */
    private fun updateSausageVisible(visible: Boolean) {
        sausageVisible = visible
        spine.setSlotColorTransform(
            "Dog_profile-sausage_1",
            ColorMath.alphaTransform(if (visible) 1f else 0f)
        )
    }

    /**
     * Returns null when grandpa's current script is not a GrandpaDogPlay, so callers use safe
     * calls and skip their work outside the game.
     */
    private fun findScript(): GrandpaDogPlay? {
        return worldModel.grandpaActor.getScript() as? GrandpaDogPlay
    }

    private fun findStick(): Actor? {
        return findScript()?.stickSprite
    }

    /**
     * The stick attachment is removed before anything else. The game is marked as ending only when
     * the dog is still sitting and grandpa is running the play script.
     */
    override fun onPrepare() {
        spineActor.removeAttachment("stick", "Stick-stick")
        val script = findScript()
        if (dogActor.sitting && script != null) {
            script.gameEnding = true
        }
    }

    override fun removeListeners() {
        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
    }

    /**
     * handleEvent has no branch for "dog_fetch", so that event arrives here but triggers nothing.
     */
    override fun addListeners() {
        actionQueue.addListener("dog_fetch", this)
        actionQueue.addListener("dog_fetch_finish", this)
        actionQueue.addListener("dog_fetch_sausage", this)
        actionQueue.addListener("dog_fetch_jump", this)
        actionQueue.addListener("dog_fetch_catch", this)
        actionQueue.addListener("dog_fetch_throwover_start", this)
        actionQueue.addListener("dog_fetch_go_to_initial", this)
        actionQueue.addListener("dog_fetch_pet", this)
    }

    /**
     * Clearing canCatch here means a catch can only count while the task that armed it is still
     * running.
     */
    override fun onTaskFinish(v: ActionTask) {
        canCatch = false
        super.onTaskFinish(v)
    }

    override fun enter() {
        if (!spineActor.isVisible()) {
            stopMotion()
        }
        hideOnExit = false
        updateSausageVisible(false)
        actionDone = false
        // The scale is divided by the actor's scale so the stick keeps the shared sausage scale on
        // screen. For example, 0.5 on an actor scaled 2 gives 0.25.
        spineActor.addAttachment(
            "Stick-stick",
            "Stick/stick",
            0f,
            GrandpaDogPlay.sausageScaleValue.values[1] / actor.getScale(),
            -20f,
            0f,
            0f,
            0f,
            0f,
            0f,
            true,
            "stick"
        )
        // The attachment starts fully transparent; catching the stick later raises stickAlpha to
        // 1.
        dogActor.stickAlpha = 0f
        updateSausageVisible(false)
        dogActor.sitting = true
        stateMachine.removeMatching()

        // Start in place instead of walking in
        if ((flags and 1u) != 0u) {
            // Places the dog 30 units along Z from path node 0, which is the same spot the walking
            // branch sends it to.
            val pointZero = pathGrid.getNode(0).getPosition()
            actor.setWorldX(pointZero.values[0])
            actor.setWorldZ(30f + pointZero.values[1])
            // Zeroes the swipe velocity and stops all tracks so no leftover motion or animation
            // moves the dog away from that spot.
            val velocity = swipeTracker.getVelocity()
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
            trackManager.stopAll()
            setDirection(2)
        } else {
            enqueueCommand(FaceTask(true))
            enqueueCommand(GoTask(5, Vector2(0f, 30f)))
            enqueueCommand(SetModeTask("walk"))
            val pointZero = pathGrid.getNode(0).getPosition()
            val goToPointZero = GoTask(Vector2(pointZero.values[0], 30f + pointZero.values[1]))
            goToPointZero.setStop(true)
            enqueueCommand(goToPointZero)
        }
        // Both branches end here: the dog sits, waits 1000, and only then is actionDone set, so
        // callers see the dog as busy until it has settled.
        enqueueCommand(AnimationAction("sit/start", true))
        enqueueWait(1000)
        enqueueCallback { actionDone = true }
    }

    override fun onEvent(event: Any?) {
        // Any event that is not an ActionQueue.Action makes this cast throw a ClassCastException.
        handleEvent(event as ActionQueue.Action)
    }

    fun isActionDone(): Boolean = actionDone

    /** The signal dispatched when the dog catches the stick (GrandpaDogPlay's name for events). */
    fun onFetchFinish(): Signal = events

    fun handleEvent(event: ActionQueue.Action) {
        when (event.getName()) {
            "dog_fetch_sausage" -> {
                actionDone = false
                enqueueCommand(WaitCommand(1000))
                enqueueCommand(BackwardTask(true))
                enqueueCommand(SetModeTask("walk"))
                enqueueCommand(
                    GoTask(1, Vector2(GrandpaDogPlay.startAngleValue, 27f))
                )
                enqueueCommand(EatSausageAction())
                enqueueCallback { actionDone = true }
            }

            "dog_fetch_pet" -> {
                enqueueCommand(AllowHeadState(false))
                enqueueCommand(PetState())
                enqueueCommand(AllowHeadState(true))
            }

            "dog_fetch_finish" -> {
                // The stick attachment is removed even when the dog is not sitting; only the reset
                // and finish() need the dog to be sitting.
                spineActor.removeAttachment("stick", "Stick-stick")
                if (!dogActor.sitting) return

                dogActor.sitting = false
                dogActor.stickAlpha = 0f
                finish()
            }

            "dog_fetch_catch" -> {
                // The guard and the reset make the signal fire at most once each time canCatch is
                // armed, even though several paths in JumpAction and TakeStickAction send this
                // same event.
                if (canCatch) {
                    events.dispatch()
                    canCatch = false
                    dogActor.stickAlpha = 1f
                }
            }

            "dog_fetch_jump" -> {
                actionDone = false
                enqueueCommand(WaitCommand(1500))
                enqueueCommand(JumpAction())
                enqueueCommand(BackwardTask(true))
                // The dog backs up to (-90, 27) before putting the stick down; the throwover
                // series uses the same drop point.
                enqueueCommand(GoTask(1, Vector2(-90, 27)))
                enqueueCommand(BackwardTask(false))
                enqueueCommand(LookTask(false))
                enqueueCommand(PutStickAction())
                enqueueCallback { actionDone = true }
            }

            "dog_fetch_throwover_start" -> {
                actionDone = false
                enqueueCommand(WaitCommand(750))
                enqueueCommand(AllowHeadState(false))
                enqueueCommand(WaitTailState())
                enqueueCommand(WaitHeadState())
                enqueueCommand(TurnToRunState(0))
                val moveOut = MoveAction(23, MoveAction.MoveType.MOVE_OFFSET)
                moveOut.setOffset(Vector2(0f, 30f))
                enqueueCommand(moveOut)
                enqueueCommand(MoveSegment())
                // The event value is negated to give the X offset of the stick, so a value of 120
                // sends the dog to (-120, 30).
                val throwPoint = Vector2(-event.getValue(), 30)
                val moveToStick = MoveAction(5, MoveAction.MoveType.MOVE_OFFSET)
                moveToStick.setOffset(throwPoint)
                enqueueCommand(moveToStick)
                enqueueCommand(TakeStickAction())
                enqueueCommand(AllowHeadState(true))
                enqueueCommand(TurnToRunState(1))
                val moveBack = MoveAction(23, MoveAction.MoveType.MOVE_OFFSET)
                moveBack.setOffset(Vector2(0f, 30f))
                enqueueCommand(moveBack)
                enqueueCommand(BackwardTask(true))
                // The return leg ends at the same (-90, 27) drop point and the same put-down steps
                // as the jump series.
                val moveToDrop = MoveAction(1, MoveAction.MoveType.MOVE_OFFSET)
                moveToDrop.setOffset(Vector2(-90, 27))
                enqueueCommand(moveToDrop)
                enqueueCommand(BackwardTask(false))
                enqueueCommand(LookTask(false))
                enqueueCommand(PutStickAction())
                enqueueCallback { actionDone = true }
            }

            "dog_fetch_go_to_initial" -> {
                actionDone = false
                enqueueCommand(AllowHeadState(false))
                // When the roll succeeds, the dog steps aside and turns before it heads out;
                // otherwise it just turns to run.
                if (coinFlip.roll()) {
                    val moveAside = MoveAction(1, MoveAction.MoveType.MOVE_OFFSET)
                    moveAside.setOffset(Vector2(0f, 27f))
                    enqueueCommand(moveAside)
                    enqueueCommand(WaitTailState())
                    enqueueCommand(WaitHeadState())
                    enqueueCommand(TurnAction(1))
                    enqueueCommand(FaceTask(true))
                } else {
                    enqueueCommand(WaitTailState())
                    enqueueCommand(WaitHeadState())
                    enqueueCommand(TurnToRunState(0))
                }

                // Both branches then go out, turn, follow the segment and come back to the offset
                // (0, 30) before sitting down again.
                val moveOut = MoveAction(5, MoveAction.MoveType.MOVE_OFFSET)
                moveOut.setOffset(Vector2(0f, 30f))
                enqueueCommand(moveOut)
                enqueueCommand(WaitTailState())
                enqueueCommand(WaitHeadState())
                enqueueCommand(TurnAction(2))
                enqueueCommand(MoveSegment())
                val moveHome = MoveAction(0, MoveAction.MoveType.MOVE_OFFSET)
                moveHome.setOffset(Vector2(0f, 30f))
                enqueueCommand(moveHome)
                enqueueCommand(AnimationAction("sit/start", true))
                enqueueCommand(AllowHeadState(true))
                enqueueCallback { actionDone = true }
            }
        }
    }

    /**
     * Hides grandpa's sausage sprite and shows the dog's sausage slot in its place. The slot is
     * hidden again from the track 0 callback after the eat animation.
     */
    inner class EatSausageAction : ActionTask() {
        override val name: String = "eatSausage"

        override fun update(dt: Float) {
            updateTrack(0, dt) { updateSausageVisible(false) }
        }

        override fun start() {
            findScript()?.sausageSprite?.setVisible(false)
            updateSausageVisible(true)
            // Zeroing the velocity keeps the dog still while it eats.
            val velocity = swipeTracker.getVelocity()
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
            trackManager.playEntry(0, SpineAnimationData("idle/new/eat_sausage", false, false))
        }
    }

    inner class JumpAction : ActionTask() {
        override val name: String = "jump"

        override fun update(dt: Float) {
            // Sends the catch event from the track 0 callback. The canCatch guard in handleEvent
            // decides whether it counts.
            updateTrack(0, dt) {
                handleEvent(ActionQueue.Action("dog_fetch_catch", this@DogFetchBehavior))
            }
        }

        override fun start() {
            trackManager.playEntry(0, SpineAnimationData("jump/default_head_stick", false, true))
            // The stick is hidden when the jump starts and is only shown once the catch sets
            // stickAlpha to 1.
            dogActor.stickAlpha = 0f
            setOffset(worldPosition)
            canCatch = true
        }
    }

    inner class PutStickAction : ActionTask() {
        override val name: String = "putStick"

        override fun update(dt: Float) {
            // Track 2 is started in start(), so it should be present here; a missing entry throws
            // an IllegalStateException.
            val track = spineActor.getTrackEntries()[2] ?: throw IllegalStateException("Required value was null.")
            val trackTime = track.getTrackTime()
            // The modulo keeps looping time inside one cycle, and the clamp bounds the result to
            // 0..1 before the fade.
            val progress = min(max(trackTime / track.getTrackDuration() % 1f, 0f), 1f)

            // Alpha fades as the head goes down past the middle of the track, e.g. progress = 0.5 falls
            // halfway between 0.55 and 0.45.
            dogActor.stickAlpha = MathUtil.inverseLerp(progress, 0.55f, 0.45f)
            val stick = findStick()
            // Once the dog's stick is more than half faded, grandpa's stick sprite is put on the
            // ground beside the dog. It sits one unit further along Z than the dog, with no
            // rotation.
            if (stick != null && dogActor.stickAlpha < 0.5f) {
                stick.setWorldX(actor.getWorldX() + GrandpaDogPlay.sausageOffsetValue.values[0])
                stick.setWorldY(GrandpaDogPlay.sausageOffsetValue.values[1])
                stick.setWorldZ(1f + actor.getWorldZ())
                stick.setRotation(0f)
                stick.setVisible(true)
            }

            updateTrack(2, dt) {
                // The fade may not reach 0 before the track ends, so the attachment is forced
                // fully hidden here.
                dogActor.stickAlpha = 0f
            }
        }

        override fun start() {
            trackManager.playAnimation(0, "walk/stay", false, false)
            trackManager.playAnimation(2, "idle/tracks/head_stick_down", false, false)
        }
    }

    /**
     * Pulls grandpa's stick sprite toward the dog's mouth anchor while a head animation runs on
     * track 2. It counts as a catch once the fade-in reaches full alpha.
     */
    inner class TakeStickAction : ActionTask() {
        override val name: String = "takeStick"

        override fun update(dt: Float) {
            val track = spineActor.getTrackEntries()[2]
            val stick = findStick()
            // Once a catch clears canCatch, this block stops, so the sprite stops moving and
            // stickAlpha stays at 1.
            if (track != null && canCatch && stick != null) {
                // Ease the stick towards its anchor on the dog
                val x = stick.getWorldX()
                val anchorX = actor.getWorldX() + GrandpaDogPlay.stickAnchorValue.values[0]
                // The gap to the anchor shrinks by exp(-dt) on each update, so it never
                // overshoots. For example, dt = 0.5 scales a 100-unit gap to about 60.7.
                stick.setWorldX(anchorX + (x - anchorX) * exp(-1f * dt))

                val y = stick.getWorldY()
                val anchorY = actor.getWorldY() + GrandpaDogPlay.stickAnchorValue.values[1]
                stick.setWorldY(anchorY + (y - anchorY) * exp(-1f * dt))

                stick.setWorldZ(actor.getWorldZ())

                val progress = track.getTrackTime() / track.getTrackDuration() % 1f

                dogActor.stickAlpha = MathUtil.inverseLerp(progress, 0.45f, 0.51666665f)
                // The threshold just under 1 lets a value that is 1 give or take float rounding
                // count as a full catch.
                if (dogActor.stickAlpha > 0.9999f) {
                    handleEvent(ActionQueue.Action("dog_fetch_catch", this@DogFetchBehavior))
                }
            }

            // This is the fallback catch when the track callback runs. It does nothing if the
            // alpha threshold has already caught the stick.
            updateTrack(2, dt) {
                handleEvent(ActionQueue.Action("dog_fetch_catch", this@DogFetchBehavior))
            }
        }

        override fun start() {
            canCatch = true
            trackManager.playAnimation(0, "walk/stay", false, false)
            trackManager.playAnimation(2, DogActor.SHUFFLE_ANIMS[2], false, false)
        }
    }
}
