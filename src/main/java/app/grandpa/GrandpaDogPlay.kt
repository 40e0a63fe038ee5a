/*
 * Runs a fetch game between grandpa and the dog. prepare pushes fetch events onto the shared
 * action queue and loads the stick and sausage skeletons. startScene brings grandpa out to a spot
 * in front of the dog. initAnimations then plans one round at a time, once the dog's fetch
 * behavior reports its action done. Each round queues one inner action task, usually followed by
 * wait and idle commands, and pushes a matching named event for the dog side. The actions share
 * progress, throwActive and throwsLeft, so only one throw can be tracked at a time.
 */
package app.grandpa

import app.event.ActionQueue
import actors.Actor
import actors.SpineAnimationData
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.WaitCommand
import color.ColorMath
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import level.LevelData
import math.MathUtil
import geom.Vector2
import app.mood.Mood
import dog.DogActor
import dog.DogFetchBehavior
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt

/**
 * Scene: grandpa plays fetch with the dog.
 */
class GrandpaDogPlay(actor: Actor, private val mood: Mood, flags: Int) :
    GrandpaBaseScene("grandpa_dog_play", actor, flags) {

    /**
     * Fraction of the current stick flight, from 0 to 1. ThrowInMouthAction.start resets it, and
     * both throw actions use it to interpolate position, scale and rotation.
     */
    private var progress = 0f
    /**
     * True while the stick is in the air. It is set from a spine event or clip listener and
     * cleared when the flight lands or the dog's fetch-finish signal fires.
     */
    private var throwActive = false
    /**
     * Writable from outside so the game can be stopped. Throw actions idle as soon as they see it,
     * and the next initAnimations queues the ending sequence.
     */
    var gameEnding = false
    var stickSprite: Actor? = null
        private set
    var sausageSprite: Actor? = null
        private set
    /**
     * IntRange is inclusive, so this starts at 3, 4 or 5. Every throw or sausage start decrements
     * it, including ThrowOverAction through super.start. Only the near-dog branch of
     * initAnimations checks it.
     */
    private var throwsLeft = random.nextInt(THROW_COUNT_RANGE)
    private var highlighted = true

    private fun dogActor(): DogActor = worldModel.dogActor

    private fun findDogScript(): DogFetchBehavior? =
        dogActor().currentScript as? DogFetchBehavior

    /**
     * Without a fetch behavior this counts as off-road. Otherwise the behavior's level must be
     * ROAD and the dog's content at least 90% opaque.
     */
    private fun isOnRoad(): Boolean {
        val dog = findDogScript() ?: return false
        return dog.level == LevelData.LevelType.ROAD && dogActor().content.alpha >= 0.9f
    }

    override fun prepare() {
        super.prepare()
        // dispose removes this entry by its name "dog_fetch". The start event is pushed right
        // after it with the same flags.
        actionQueue.push(ActionQueue.Action("dog_fetch", this, flags.toInt(), true))
        actionQueue.push(ActionQueue.Action("dog_fetch_start", this, flags.toInt()))
        // Unless the dog is already fetching on the road, it plays idle once its direction syncs.
        if (findDogScript() == null || !isOnRoad()) {
            dogActor().onDirectionSynced { _ ->
                dogActor().playIdle()
            }
        }
        // Both props load at the same scale, with mixing disabled and their single clip looping.
        stickSprite = loadSkeleton("stick", "animation", 0.78124994f) {
            it.spineObject.setDefaultMix(0f)
            it.spineObject.setAnimation(0, "animation", true)
        }
        sausageSprite = loadSkeleton("sosiska", "animation", 0.78124994f) {
            it.spineObject.setDefaultMix(0f)
            it.spineObject.setAnimation(0, "animation", true)
        }
    }

    /**
     * The ongoing fetch entry is removed before the finish event is announced, and both props are
     * disposed before the base cleanup runs.
     */
    override fun dispose() {
        actionQueue.remove("dog_fetch")
        actionQueue.push(ActionQueue.Action("dog_fetch_finish", this))
        stickSprite?.dispose()
        sausageSprite?.dispose()
        super.dispose()
    }

    override fun startScene() {
        // If the dog is already in fetch behavior but off the road, the scene ends at once unless
        // flag 2 is set.
        if ((findDogScript() != null) && !hasFlag(2) && !isOnRoad()) {
            finish()
            return
        }
        // With flag 1, grandpa appears directly at node 1 offset by (0, 30), and the flag is
        // cleared. Otherwise he leaves home, may stretch when tired with no attached side, walks
        // to the same spot and turns.
        if (hasFlag(1)) {
            spawnWithOffset(1, 0f, 30f)
            clearFlag(1)
        } else {
            exitHome()
            if (mood.isTired() && !head.hasAttachedSide) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(RouteToNodeTask(1, Vector2(0f, 30f), true))
            enqueueCommand(HomeHumanScript.TurnState(1))
        }
        enqueueCommand(IdleCommand(true))
        head.lookAt(HeadActor.HeadVariation.TARGET, dogActor())
    }

    /**
     * Plans at most one round per call. With no fetch behavior, or while the dog's action is
     * unfinished, it only waits 100 and returns.
     */
    override fun initAnimations() {
        val dog = findDogScript()
        if (dog == null) {
            waitFor(100)
            return
        }
        // The ending commands are queued here, and nothing more is planned behind them.
        if (gameEnding) {
            // Petting is added only when the dog can currently move. The rest of the ending always
            // runs.
            if (worldModel.dogActor.isMoveAvailable()) {
                enqueueCommand(PetHeadAction())
            }
            enqueueCommand(EndGameAction())
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
            return
        }
        if (!dog.isActionDone()) {
            waitFor(100)
            return
        }
        // More than 200 world units apart horizontally: grandpa at x=100 and the dog at x=350
        // differ by 250. In that case a coin flip picks either a stick thrown to the dog's mouth
        // or a sausage offer.
        if (abs(actor.worldX - dog.actor.worldX) > 200f) {
            when (random.nextInt(2)) {
                0 -> {
                    enqueueCommand(ThrowInMouthAction())
                    enqueueCommand(WaitCommand(false))
                    enqueueCommand(IdleCommand(true))
                    actionQueue.push(ActionQueue.Action("dog_fetch_jump", this))
                }
                1 -> {
                    enqueueCommand(SausageAction())
                    enqueueCommand(WaitCommand(false))
                    enqueueCommand(IdleCommand(true))
                    actionQueue.push(ActionQueue.Action("dog_fetch_sausage", this))
                }
            }
        } else if (throwsLeft > 0) {
            when (random.nextInt(2)) {
                0 -> {
                    // Queues no command, so grandpa stays put while the dog is sent back to its
                    // initial spot. A later call re-plans.
                    actionQueue.push(ActionQueue.Action("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // The offset falls in [-120, 119], because the upper bound is exclusive. The
                    // same value goes to ThrowOverAction and to the event, so the stick's landing
                    // spot and the dog's event share it.
                    val throwOffset = random.nextInt(-120, 120)
                    enqueueCommand(ThrowOverAction(throwOffset.toFloat()))
                    enqueueCommand(WaitCommand(false))
                    enqueueCommand(IdleCommand(true))
                    actionQueue.push(ActionQueue.Action("dog_fetch_throwover_start", this, throwOffset))
                }
            }
        } else {
            // Throws are used up: this mirrors the gameEnding sequence, but always pets and also
            // pushes the pet event.
            actionQueue.push(ActionQueue.Action("dog_fetch_pet", this))
            enqueueCommand(PetHeadAction())
            enqueueCommand(EndGameAction())
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
        }
        // Every branch that gets here waits after queuing its round.
        waitFor(100)
    }

    // ── Actions ─────────────────────────────────────────────────────────────────

    open inner class ThrowInMouthAction : ActionTask() {
        override fun identifier() = "throwInMouth"

        /**
         * While the stick flies, this advances it toward the dog. Afterwards it ends if a flight
         * has happened. Otherwise it keeps pulling the stick toward the hand until the dog's state
         * machine is empty.
         */
        override fun tick(dt: Float) {
            if (gameEnding) { setState(IdleCommand(true)) ; return }
            if (throwActive) {
                // Stick flies from grandpa's hand towards the dog until the throw animation ends.
                val dogScript = findDogScript() ?: error("Required value was null.")
                val track = dogScript.spine.getTracks()[0] ?: error("Required value was null.")
                val frame = 30
                // This is the time left until the 1-second mark of the dog's track, adjusted for
                // timeScale. With trackTime 0.4 and timeScale 1, 0.6 s remain.
                val throwLength = ((frame.toFloat() / 30f) - track.trackTime) / track.timeScale
                val startPos = Vector2(actor.worldX, actor.worldY).plus(STICK_REST)
                val endPos = Vector2(dogScript.actor.worldX, dogScript.actor.worldY).minus(STICK_HOLD)
                // Each tick closes dt/throwLength of the remaining gap. With progress 0.5, dt 0.1
                // and throwLength 0.6, progress becomes about 0.583. Once dt reaches throwLength,
                // the gap closes fully and progress hits 1.
                progress += (1f - progress) * dt / throwLength
                val pos = startPos.plus(endPos.minus(startPos).times(progress))

                val stick = stickSprite ?: error("Required value was null.")
                stick.setWorldX(pos.data()[0])
                stick.setWorldY(pos.data()[1])
                stick.setWorldZ(actor.worldZ)
                // Both ends of SAUSAGE_SCALE are 0.75, so the stick stays at 0.75 throughout the
                // flight.
                val scale = SAUSAGE_SCALE.let { it.data()[0] + (it.data()[1] - it.data()[0]) * progress }
                stick.setScale(scale)
                // The rotation goes from -37 to -397 degrees, exactly one full turn, and is
                // converted to radians.
                val rot = MOUTH_THROW_ROTATION.let { it.data()[0] + (it.data()[1] - it.data()[0]) * progress }
                stick.setRotation(rot * (PI.toFloat() / 180f))

                if (progress >= 1f) {
                    throwActive = false
                    stick.setVisible(false)
                    actionQueue.push(ActionQueue.Action("dog_fetch_catch", this@GrandpaDogPlay))
                }
            } else {
                // A nonzero progress means a throw already flew, so the task is done. At zero the
                // stick has not launched yet.
                if (progress > 1e-6f) {
                    setState(IdleCommand(true)) ; return
                }
                val dogScript = findDogScript()
                if (dogScript == null) { updateStick(dt) ; return }
                val dogStateMachine = dogScript.stateMachine
                if (dogStateMachine == null || !dogStateMachine.isEmpty) { updateStick(dt) ; return }
                setState(IdleCommand(true))
            }
        }

        override fun start() {
            if (gameEnding) { setState(IdleCommand(true)) ; return }
            throwsLeft--
            progress = 0f
            throwActive = false
            // The listener is attached only if play returned a track. Without one, only the
            // fetch-finish path below can affect the stick.
            val track = trackManager.play(0, "dog/throw_stick", false, true)
            // The stick becomes visible on the "stick" event (type 5) of the throw animation.
            track?.listener = { _, type, _, name ->
                if (type == 5 && name == "stick") {
                    throwActive = true
                    stickSprite?.setVisible(true)
                }
            }
            val dogScript = findDogScript() ?: error("Required value was null.")
            // Clearing first keeps repeated throws from stacking listeners on the dog's signal.
            dogScript.onFetchFinish().removeAll()
            dogScript.onFetchFinish().addListener {
                throwActive = false
                stickSprite?.setVisible(false)
            }
        }
    }

    /**
     * Reuses the parent's start for the decrement and the listeners. It throws to a point near
     * path node 5, shifted by xPos, instead of to the dog.
     */
    inner class ThrowOverAction(
        private val xPos: Float,
    ) : ThrowInMouthAction() {
        override fun identifier() = "throwOver"

        /**
         * The stick leaves the hand at the throw clip's "stick" event; a clip that carries no named
         * events (the stand-in's) lets it go when it completes, so the throw still flies.
         */
        override fun start() {
            super.start()
            val track = spineActor.trackEntries[0] ?: return
            val onStick = track.listener
            track.listener = { state, type, entry, name ->
                onStick?.invoke(state, type, entry, name)
                if (type == 3 && !throwActive && progress < 1e-6f) {
                    throwActive = true
                    stickSprite?.setVisible(true)
                }
            }
        }

        override fun tick(dt: Float) {
            if (gameEnding) { setState(IdleCommand(true)) ; return }
            if (throwActive) {
                val startPos = Vector2(actor.worldX, actor.worldY).plus(STICK_REST)
                val throwLength = 1f
                val endPos = Vector2(pathGrid.getNode(5).position)
                // The target x is node 5's x minus (xPos + 40), so xPos=-100 lands 60 units right
                // of the node. The target y is pinned to 0.
                endPos.data()[0] -= xPos + 40f
                endPos.data()[1] = 0f
                // Unlike the mouth throw, this flight is linear and lasts a fixed 1 s, with
                // progress clamped to [0, 1].
                progress = min(max(progress + dt / throwLength, 0f), 1f)
                val pos = startPos.plus(endPos.minus(startPos).times(progress))

                val stick = stickSprite ?: error("Required value was null.")
                stick.setWorldX(pos.data()[0])
                stick.setWorldY(pos.data()[1])
                stick.setWorldZ(actor.worldZ)
                val scale = SAUSAGE_SCALE.let { it.data()[0] + (it.data()[1] - it.data()[0]) * progress }
                stick.setScale(scale)
                val rot = THROW_OVER_ROTATION.let { it.data()[0] + (it.data()[1] - it.data()[0]) * progress }
                stick.setRotation(rot * (PI.toFloat() / 180f))

                // No catch event is pushed here; the task goes straight to idle.
                if (progress >= 1f) {
                    throwActive = false
                    setState(IdleCommand(true))
                }
            } else {
                // Before the launch, the stick is pulled toward the hand.
                updateStick(dt)
            }
        }
    }

    inner class SausageAction : ActionTask() {
        override fun identifier() = "sausage"

        override fun tick(dt: Float) {
            // The block returns true only once the sausage has settled, and false on every other
            // tick.
            tickUntil(dt) {
                val track = spine.getTracks()[0]
                val sausage = sausageSprite ?: error("Required value was null.")
                // Nothing moves until the sausage clip completes or no track remains.
                if (track == null || track.isComplete) {
                    val bone = spine.getBonePosition("sosiska", 0f)
                    if (sausage.isVisible()) {
                        // Each tick keeps exp(-dt) of the gap to 0.703 in both scale and y. From
                        // the loaded scale of 0.781, the 0.078 gap drops below 0.01 after about
                        // 2.06 s.
                        sausage.setScale((sausage.getScale() - 0.70312494f) * exp(-dt * 1f) + 0.70312494f)
                        val targetY = bone.data()[1] + SAUSAGE_ANCHOR.data()[1] + 6f
                        sausage.setWorldY(targetY + (sausage.getWorldY() - targetY) * exp(-dt * 1f))
                        if (abs(sausage.getScale() - 0.70312494f) < 0.01f) return@tickUntil true
                    } else {
                        // The skeleton's slot is made transparent, and the loose sprite appears at
                        // the bone plus SAUSAGE_ANCHOR.
                        setHighlight(false)
                        sausage.setVisible(true)
                        sausage.setWorldPositionXY(bone.plus(SAUSAGE_ANCHOR))
                        sausage.setWorldZ(actor.worldZ)
                    }
                }
                false
            }
        }

        override fun start() {
            // Makes the held slot opaque and zeroes all three velocity components so grandpa
            // stands still during the clip.
            throwsLeft--
            setHighlight(true)
            val velocity = motion.getVelocity()
            velocity.values()[0] = 0f
            velocity.values()[1] = 0f
            velocity.values()[2] = 0f
            trackManager.play(0, "dog/sosiska", false, true)
        }
    }

    inner class PetHeadAction : ActionTask() {
        override fun identifier() = "petHead"

        override fun tick(dt: Float) {
            notifyProgress(0, dt)
        }

        override fun start() {
            head.lookAt(HeadActor.HeadVariation.RANDOM)
            trackManager.play(0, SpineAnimationData("dog/pet_the_dog", false, false, false, 1f))
        }
    }

    inner class EndGameAction : ActionTask() {
        override fun identifier() = "endGame"

        override fun tick(dt: Float) {
            notifyProgress(0, dt)
        }

        override fun start() {
            head.lookAt(HeadActor.HeadVariation.RANDOM)
            stickSprite?.setVisible(false)
            // dispose pushes this same event again later.
            actionQueue.push(ActionQueue.Action("dog_fetch_finish", this@GrandpaDogPlay))
            setState(IdleCommand(true))
        }
    }

    // Pulls the stick back to grandpa's hand while the first 20 frames of the track play, then hides it.
    private fun updateStick(dt: Float) {
        val stick = stickSprite ?: error("Required value was null.")
        val track = spine.getTracks()[0] ?: error("Required value was null.")
        // The phase passes 1 after the track's first 20 frames at 30 fps (2/3 s). From then on,
        // the stick is hidden instead of moved.
        val phase = MathUtil.normalize(track.trackTime, 0.0f, 20f / 30f)
        if (phase > 1f) { stick.setVisible(false) ; return }
        val startPos = stick.getWorldPositionXY()
        val targetPos = spineActor.getWorldPositionXY().plus(HAND_OFFSET)
        // Keeps exp(-4·dt) of the offset from the hand point each tick, about 87.5% at dt = 1/30.
        stick.setWorldPositionXY(targetPos.plus(startPos.minus(targetPos).times(exp(-dt * 4f))))
    }

    /**
     * true makes the skeleton's held-sausage slot fully opaque, and false makes it fully
     * transparent.
     */
    private fun setHighlight(value: Boolean) {
        highlighted = value
        val alpha = if (highlighted) 1f else 0f
        val colorTransform = ColorMath.alphaTransform(alpha)
        spine.setSlotColorTransform("sosiska", colorTransform)
    }

    companion object {
        /**
         * Inclusive at both ends: 3 to 5 throws.
         */
        private val THROW_COUNT_RANGE = IntRange(3, 5)
        private val HAND_OFFSET = Vector2(-45f, 0f)
        val SAUSAGE_OFFSET = Vector2(45f, 5f)
        val STICK_REST = Vector2(-95f, -83f)
        val STICK_HOLD = Vector2(-36f, 70f)
        val STICK_ANCHOR = Vector2(-45f, -0f)
        val MOUTH_THROW_ROTATION = Vector2(-37f, -397f)
        val SAUSAGE_SCALE = Vector2(0.75f, 0.75f)
        val SAUSAGE_ANCHOR = Vector2(-9f, 5f)
        /**
         * Works out to -9 + -90 = -99.
         */
        val START_ANGLE: Float = SAUSAGE_ANCHOR.data()[0] + -90f
        val THROW_OVER_ROTATION = Vector2(143f, -540f)
        // The dog's names for these values.
        val sausageScaleValue get() = SAUSAGE_SCALE
        val startAngleValue get() = START_ANGLE
        val sausageOffsetValue get() = SAUSAGE_OFFSET
        val stickAnchorValue get() = STICK_ANCHOR
    }
}
