/*
 * Runs the grandpa's swimming outing as a queue of steps: startScene places him and queues the
 * walk or run to the pond, initAnimations queues the swim loops and the way home, and each inner
 * ActionTask drives one step through start and per-frame update until it calls finish. The isDuck
 * flag, fixed at construction, picks between two step sets: flip, slide, sit-back and quack for
 * the duck, and surface, dive and swim for the human. Mood sets the loop count and the wait
 * lengths. The steps share the mutable targetX, moveDelta and currentAnimation fields and the
 * splash actors loaded in prepare, so prepare must run before any step touches a splash. A "rain"
 * event from the action queue clears the queue and replaces it with a shorter return home.
 */
package app.grandpa

import actors.Actor
import actors.Actor.InertiaMode
import actors.SpineAnimationData
import app.event.ActionQueue
import app.event.ActionQueue.Action
import geom.Vector2
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import app.mood.Mood
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayback
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.MoveAction.MoveType
import app.animal.task.NoOpAction
import app.animal.task.SetModeTask
import task.TimedAction
import app.animal.task.WaitCommand
import util.Clock

/**
 * Registers as an ActionQueue listener so that rain events can cut the outing short.
 */
class GrandpaSwimmingScene : GrandpaBaseScene, ActionQueue.EventListener {

    /**
     * The speed provider sends every animation speed request to computeTrackSpeed, which returns
     * NaN for names it does not handle.
     */
    constructor(actor: Actor, isDuck: Boolean, mood: Mood, variant: Int = 0) : super("grandpa_swimming", actor, variant) {
        this.isDuck = isDuck
        this.mood = mood
        // Inertia mode lets swipeTracker velocity carry over between frames; the approach calls in
        // the steps then steer that velocity.
        swipeTracker.setInertiaMode(InertiaMode.INERTIA)
        getActor().setSpeedProvider({ name, fraction -> computeTrackSpeed(this, name, fraction) })
    }

    /**
     * Removing the listener stops rain events from reaching a disposed scene. Both splash actors
     * are lateinit values set in prepare, so disposing before prepare throws.
     */
    override fun dispose() {
        super.dispose()
        actionQueue.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun initAnimations() {
        enqueueCommand(JumpAction())

        // The loop count is activity times 5, rounded and at least 1. For example, activity 0.3
        // gives 1.5, which rounds to 2; activity 0 gives 0, which is raised to 1.
        val loops = (mood.activity * 5).roundToInt().coerceAtLeast(1)
        // For example, patience 0.5 gives 4500 + 6000 = 10500 ms. When patience is not negative,
        // the result is at least 6000, which keeps the upper bound of nextInt(4000, waitMs) above
        // its lower bound.
        val waitMs = (mood.patience * 9000).toInt() + 6000

        // Each duck loop swims out to node 18 plus 350, then either slides or sits back and waits,
        // may quack, and turns to direction 1. Each human loop surfaces, idles, swims and dives on
        // two legs, at offsets 550 and 120.
        for (j in 0 until loops) {
            if (isDuck) {
                enqueueCommand(DuckSwimAction(350))
                if (random.nextBoolean()) {
                    enqueueCommand(DuckSlideAction(750))
                } else {
                    enqueueCommand(DuckSitBackAction(750))
                    enqueueCommand(WaitCommand(random.nextInt(4000, waitMs)))
                }

                if (random.nextBoolean()) {
                    enqueueCommand(DuckQuackAction())
                }

                // DuckFlipAction(0) turns the duck to direction 1, and DuckFlipAction(1) turns it
                // to direction 2.
                enqueueCommand(DuckFlipAction(0))
                // Every loop but the last swims back to offset 450 and turns to direction 2. The
                // last loop instead stops at offset 90 and leaves the duck there for the
                // come-ashore step.
                if (j < loops - 1) {
                    enqueueCommand(DuckSwimAction(450))
                    if (random.nextBoolean()) {
                        enqueueCommand(DuckSlideAction(200))
                    } else {
                        enqueueCommand(DuckSitBackAction(200))
                        enqueueCommand(WaitCommand(random.nextInt(4000, waitMs)))
                    }
                    enqueueCommand(DuckFlipAction(1))
                } else {
                    enqueueCommand(DuckSwimAction(350))
                    enqueueCommand(DuckSlideAction(90))
                }
            } else {
                // Human grandpa swimming
                enqueueCommand(WaitCommand(random.nextInt(3000, 5000)))
                // SurfaceAction(1) faces direction 2 and SurfaceAction(0) faces direction 1, so
                // the two legs face opposite ways.
                enqueueCommand(SurfaceAction(1))
                enqueueCommand(IdleSwimAction(random.nextInt(1000, 5000)))
                enqueueCommand(SwimAction(550))
                enqueueCommand(DiveAction())
                enqueueCommand(WaitCommand(random.nextInt(3000, 5000)))
                enqueueCommand(SurfaceAction(0))
                enqueueCommand(IdleSwimAction(random.nextInt(1000, 5000)))
                enqueueCommand(SwimAction(120))
                enqueueCommand(DiveAction())
            }
        }

        // The human's last loop ends under water after a dive, so he waits and surfaces before he
        // climbs out. The duck's last loop ends on the surface.
        if (isDuck) {
            enqueueCommand(DuckComeAshoreAction())
        } else {
            enqueueCommand(WaitCommand(500))
            enqueueCommand(SurfaceAction(0))
            enqueueCommand(ComeAshoreAction())
        }

        // The same closing steps appear at the end of onRainEvent: move to node 2, a no-op, the
        // home-in animation, then finish.
        enqueueCommand(MoveAction(2, MoveType.MOVE))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }

    override fun startScene() {
        // The body starts hidden at node 2, 2 units further along z. The duck mode steps and
        // HomeRunOutAction are the steps that make it visible.
        val p = pathGrid.getNode(2).position
        body.setWorldX(p.values[0])
        body.setWorldZ(p.values[1] + 2f)
        body.setVisible(false)

        // JumpAction plays this sound, so it must exist before the jump step starts.
        splashSound = soundPlayer.createSound("village/village_splash.ogg")

        val idles = GrandpaBaseScene.idleAnimations
        host.idleAnimation = idles.random()

        // Start directly in the water, skipping the walk to it
        if (hasFlag(1)) {
            spawnWithOffset(18, 0f, 40f)
            setDirection(2)
        }

        // There are four entry paths. A hurried duck runs to the water and a hurried human leaves
        // home running. A calm duck walks, and a calm human may stretch, walks to offset (50, 40),
        // then tests the water.
        if (mood.isHurried) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    attachItemToHand()
                    enqueueCommand(DuckSetModeRunAction())
                    val move = MoveAction(18, MoveType.MOVE_OFFSET)
                    move.setOffset(Vector2(0f, 40f))
                    enqueueCommand(move)
                }
                enqueueCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    enqueueCommand(NoOpAction())
                    // The hurried human does not call attachItemToHand, so he does not carry the
                    // towel.
                    enqueueCommand(SpawnState())
                    enqueueCommand(HomeRunOutAction())
                    enqueueCommand(SetModeTask("run"))
                    val move = MoveAction(18, MoveType.MOVE_OFFSET)
                    move.setOffset(Vector2(0f, 40f))
                    enqueueCommand(move)
                }
                enqueueCommand(SetModeTask("walk"))
            }
        } else if (isDuck) {
            if (!hasFlag(1)) {
                attachItemToHand()
                enqueueCommand(DuckSetModeWalkAction())
                val move = MoveAction(18, MoveType.MOVE_OFFSET)
                move.setOffset(Vector2(0f, 40f))
                enqueueCommand(move)
            }
            enqueueCommand(DuckSetModeWalkAction())
        } else {
            if (!hasFlag(1)) {
                attachItemToHand()
                // The stretch is skipped whenever headActor already has an attached side.
                if (mood.wantsStretch && !headActor.hasAttachedSide()) {
                    enqueueCommand(StretchAction())
                }
                enqueueCommand(SetModeTask("walk"))
                val move = MoveAction(18, MoveType.MOVE_OFFSET)
                move.setOffset(Vector2(50f, 40f))
                enqueueCommand(move)
            }
            enqueueCommand(TryWaterAction())
        }

        // Only events named "rain" get past the first check in onRainEvent.
        actionQueue.addListener("rain", this)
    }

    /**
     * The cast throws ClassCastException if anything other than an Action arrives on this channel.
     */
    override fun onEvent(e: Any?) {
        onRainEvent(e as Action)
    }

    override fun prepare() {
        super.prepare()
        // The two splash skeletons load at different scales. setName gives each a fixed name on
        // the actor.
        splashActor = loadSkeleton("water_pluh", "animation", 0.78124994f)
        splashLoopActor = loadSkeleton("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    fun onRainEvent(event: Action) {
        if (event.name != "rain") return

        val excluded = listOf(ComeAshoreAction::class, DuckComeAshoreAction::class)
        // A rain event during a come-ashore step is ignored, so an exit already in progress is not
        // restarted.
        if (excluded.contains(stateMachine.currentTaskClass)) return

        // Clearing the queue drops every step queued so far, including the closing steps. The
        // closing steps are queued again below.
        stateMachine.clear()
        enqueueCommand(SetModeTask("walk"))

        // If the machine still reports a jump or a water test after the clear, a fresh copy of
        // that step is queued so it plays again first.
        val current = stateMachine.currentTaskClass
        when (current) {
            JumpAction::class -> enqueueCommand(JumpAction())
            TryWaterAction::class -> enqueueCommand(TryWaterAction())
        }

        // Waiting is treated as being in the water. For the human, the waits in the loop happen
        // under water between a dive and a surface.
        val restState = stateMachine.currentTaskClass in listOf(WaitCommand::class)
        // Any listed scene step except the land-side ones (water test, run-out and the two duck
        // mode changes) counts as being in the water. Being in the water adds the exit steps.
        // Land-side steps go straight to the walk home.
        if (restState || (stateMachine.currentTaskClass in actionClasses && !listOf(TryWaterAction::class, HomeRunOutAction::class, DuckSetModeRunAction::class, DuckSetModeWalkAction::class).contains(stateMachine.currentTaskClass))) {
            if (isDuck) {
                // The duck turns to direction 1, swims to offset 90 and comes ashore, ending where
                // the normal last loop ends.
                enqueueCommand(DuckFlipAction(0))
                enqueueCommand(DuckSwimAction(90))
                enqueueCommand(DuckComeAshoreAction())
            } else {
                val currentTask = stateMachine.currentTaskClass
                // Under water, the human only needs to surface, which also faces direction 1.
                // Facing direction 2, he dives and surfaces to turn to direction 1. After either
                // case he swims to offset 140, idles for 500 ms and climbs out.
                if (currentTask == DiveAction::class || currentTask == WaitCommand::class) {
                    enqueueCommand(SurfaceAction(0))
                } else if (getDirection() == 2) {
                    enqueueCommand(DiveAction())
                    enqueueCommand(SurfaceAction(0))
                }
                enqueueCommand(SwimAction(140))
                enqueueCommand(IdleSwimAction(500))
                enqueueCommand(ComeAshoreAction())
            }
        }

        enqueueCommand(MoveAction(2, MoveType.MOVE))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
        // Switching to IdleCommand ends the interrupted step.
        setState(IdleCommand())
    }

    /**
     * While a duck mode step has set currentAnimation, that name replaces the angle-based choice.
     * While it is null, the base class chooses.
     */
    override fun selectAnimationByAngle(dir: Float, fromString: Boolean): String {
        val anim = currentAnimation
        return if (anim != null) anim else super.selectAnimationByAngle(dir, fromString)
    }

    /**
     * The duck uses its own home-in pair. The human uses the base class's choice for the given
     * index.
     */
    override fun getHomeInAnimation(nextAnimationIndex: Int): Pair<String, String> {
        return if (isDuck) Pair("duck/home_in", "open_home_in") else super.getHomeInAnimation(nextAnimationIndex)
    }

    /**
     * The same override for leaving home: the duck pair is fixed, and the human's depends on
     * isRunning in the base class.
     */
    override fun getHomeOutAnimation(isRunning: Boolean): Pair<String, String> {
        return if (isDuck) Pair("duck/home_out", "open_home_out") else super.getHomeOutAnimation(isRunning)
    }

    /**
     * The outer match checks only the next name. For example, cur "swimming/swim" with next
     * "swimming/idle" misses the outer cases and gets 0.5 from the inner match. Next
     * "swimming/swim" always gets 0, whatever cur is.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return when (next) {
            "swimming/float" -> 0f
            "swimming/swim_start" -> 0.2f
            "swimming/swim" -> 0f
            "swimming/run" -> 0.3f
            else -> when {
                cur == "swimming/swim" && next == "swimming/idle" -> 0.5f
                next == "duck/swimming_idle2" -> 0.8f
                // Any home-out animation starts with no blend.
                next.contains("home_out") -> 0f
                else -> super.getTransitionDuration(cur, next)
            }
        }
    }

    /**
     * The duck always uses variant 0.
     */
    override fun pickVariant(): Int {
        return if (isDuck) 0 else super.pickVariant()
    }

    private val isDuck: Boolean
    private val mood: Mood
    private lateinit var splashActor: Actor
    private lateinit var splashLoopActor: Actor
    private lateinit var splashSound: SoundPlayback
    /**
     * moveDelta and targetX are set by whichever swim, slide or sit-back step started last. The
     * sign of moveDelta is the travel direction along x.
     */
    private var moveDelta: Float = 0f
    private var targetX: Float = 0f
    /**
     * Null until a duck mode step sets it. selectAnimationByAngle and computeTrackSpeed read it.
     */
    private var currentAnimation: String? = null

    /** Grandpa carries his towel to the pond in his free hand. */
    private fun attachItemToHand() = head().attachItemToHand(1, 0, "towel", null, 0f, 1f)

    /**
     * Read from splashActor on each access, so it is valid only after prepare.
     */
    private val splashSpine: SpineObject
        get() = splashActor.spineObject

    private val splashLoopSpine: SpineObject
        get() = splashLoopActor.spineObject

    /**
     * Climbs out of the water, sliding toward lower x, then shakes off.
     */
    inner class ComeAshoreAction : ActionTask() {
        override val name: String = "comeAshore"

        override fun start() {
            // Stop any horizontal drift before leaving the water
            val velocity = swipeTracker.velocity
            val zero = Vector2(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
            trackManager.playAnimation(0, "swimming/get_out_of_water", false)
            // The shake is queued on track 0 to follow get_out_of_water.
            trackManager.play(0, "swimming/shake_after_water", false, true)
        }

        override fun update(delta: Float) {
            val track = spine.state.getCurrent(0)
            if (track?.animationName == "swimming/get_out_of_water") {
                // The slide runs only during get_out_of_water, at 33 × 1.5624999, about 51.6 units
                // per unit of delta. For example, delta 0.016 moves about 0.83 units.
                body.setWorldX(body.getWorldX() - delta * 33f * 1.5624999f)
            }
            val entry = getActor().trackEntries[0]
            // A missing track entry does not finish this step; only a completed one does.
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }
    }

    inner class DiveAction : ActionTask() {
        override val name: String = "dive"

        override fun start() {
            // The splash is placed at the body, at height 10 and 1 unit lower in z. Its animation2
            // is queued to start after a 0.6-second delay.
            trackManager.playAnimation(0, "swimming/dive", false)
            splashActor.setWorldX(body.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(body.getWorldZ() - 1f)
            splashSpine.state.clearTrack(0)
            splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(delta: Float) {
            // The trailing swim splash is kept invisible every frame while diving.
            splashLoopSpine.setAlpha(0f)
            val entry = getActor().trackEntries[0]
            // A missing or completed entry ends the dive.
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }
    }

    /**
     * Same as ComeAshoreAction but for the duck: no shake and no 1.5624999 factor on the slide
     * speed.
     */
    inner class DuckComeAshoreAction : ActionTask() {
        override val name: String = "duckComeAshore"

        override fun start() {
            // Stop any horizontal drift before leaving the water
            val velocity = swipeTracker.velocity
            val zero = Vector2(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
            trackManager.playAnimation(0, "duck/get_out_of_water", false)
        }

        override fun update(delta: Float) {
            val track = spine.state.getCurrent(0)
            if (track?.animationName == "duck/get_out_of_water") {
                body.setWorldX(body.getWorldX() - delta * 33f)
            }
            val entry = getActor().trackEntries[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }
    }

    inner class DuckFlipAction(private val value: Int) : ActionTask() {
        override val name: String = "duckFlip"

        override fun start() {
            // value 1 targets direction 2; any other value targets direction 1.
            val targetDir = if (value == 1) 2 else 1
            if (getDirection() != targetDir) {
                setDirection(targetDir)
                // The rotation plays once, and when it completes it plays a second time with no
                // mix. finish is called only when the second play completes, and is posted to the
                // landscape view thread.
                val trackEntry = trackManager.playAnimation(0, "duck/rotation", false)
                trackEntry?.runOnComplete {
                    val entry = trackManager.playEntry(0, SpineAnimationData("duck/rotation", false, false, true))
                    entry?.setMixDuration(0f)
                    entry?.runOnComplete {
                        landscapeView.thread.post {
                            finish()
                        }
                    }
                }
                return
            }
            // Already facing the target: no rotation, so the step ends at once.
            finish()
        }

        override fun update(delta: Float) {
            // While rotating, the velocity is eased toward zero at rate 0.2.
            swipeTracker.approach(Vector2(0f), 0.2f, delta)
        }
    }

    inner class DuckQuackAction : ActionTask() {
        override val name: String = "duckQuack"

        override fun start() {
            // computeTrackSpeed gives this animation a fixed speed of 0.1.
            trackManager.playAnimation(0, "duck/krya_krya", false)
        }

        override fun update(delta: Float) {
            // Damping is set to 0.2 only around updateMotion and then restored, so other steps
            // keep their own damping.
            val prevDamping = swipeTracker.damping
            swipeTracker.damping = 0.2f
            updateMotion(0, delta)
            swipeTracker.damping = prevDamping
        }
    }

    inner class DuckSetModeRunAction : ActionTask() {
        override val name: String = "duckSetModeRun"

        override fun start() {
            // The body is made visible, and currentAnimation sets the animation and speed used by
            // the overrides. The step finishes inside start, so it takes no frames.
            body.setVisible(true)
            startRunning()
            currentAnimation = "duck/run"
            finish()
        }
    }

    inner class DuckSetModeWalkAction : ActionTask() {
        override val name: String = "duckSetModeWalk"

        override fun start() {
            body.setVisible(true)
            startWalking()
            currentAnimation = "duck/walk"
            finish()
        }
    }

    inner class DuckSitBackAction(private val offsetX: Int) : ActionTask() {
        override val name: String = "duckSitBack"

        override fun start() {
            val pathPoint = pathGrid.getNode(18).position
            // The target is node 18's x plus the offset. The sign of moveDelta gives the direction
            // from the current x.
            targetX = pathPoint.values[0] + offsetX
            moveDelta = targetX - body.getWorldX()
            trackManager.playAnimation(0, "duck/swimming_idle2", true)
        }

        override fun update(delta: Float) {
            swipeTracker.approach(Vector2(0f), 0.3f, delta)
            // The step ends when the body passes the target in the moveDelta direction, or when
            // the x speed drops below 0.1. Since the velocity is being eased to zero, the speed
            // test ends it even if the target is not reached. The step ends through setState
            // rather than finish.
            if ((moveDelta > 0f && body.getWorldX() >= targetX) ||
                (moveDelta < 0f && body.getWorldX() <= targetX) ||
                Math.abs(swipeTracker.velocity.values[0]) < 0.1f
            ) {
                setState(IdleCommand())
            }
        }
    }

    inner class DuckSlideAction(private val offsetX: Int) : ActionTask() {
        override val name: String = "duckSlide"

        override fun start() {
            val pathPoint = pathGrid.getNode(18).position
            targetX = pathPoint.values[0] + offsetX
            moveDelta = targetX - body.getWorldX()
            trackManager.playAnimation(0, "duck/swimming_idle", true)
        }

        override fun update(delta: Float) {
            swipeTracker.approach(Vector2(0f), 0.3f, delta)
            // Same stop rule as DuckSitBackAction; only the looping animation differs.
            if ((moveDelta > 0f && body.getWorldX() >= targetX) ||
                (moveDelta < 0f && body.getWorldX() <= targetX) ||
                Math.abs(swipeTracker.velocity.values[0]) < 0.1f
            ) {
                setState(IdleCommand())
            }
        }
    }

    inner class DuckSwimAction(private val offsetX: Int) : ActionTask() {
        override val name: String = "duckSwim"

        override fun start() {
            val pathPoint = pathGrid.getNode(18).position
            targetX = pathPoint.values[0] + offsetX
            moveDelta = targetX - body.getWorldX()
            trackManager.playAnimation(0, "duck/swimming", true)
        }

        override fun update(delta: Float) {
            // The velocity is steered toward speedFactor × 2.5 along the sign of moveDelta, at
            // rate 2. For example, speedFactor 1 heading to a higher x gives a target of (2.5, 0).
            swipeTracker.approach(Vector2(getActor().speedFactor * 2.5f * Math.signum(moveDelta), 0f), 2f, delta)
            if (moveDelta > 0f && body.getWorldX() >= targetX) {
                finish()
            } else if (moveDelta < 0f && body.getWorldX() <= targetX) {
                finish()
            }
        }
    }

    inner class HomeRunOutAction : ActionTask() {
        override val name: String = "homeRunOut"

        override fun start() {
            // Places the body at the home door, at node 2's x, y 0 and z 457, facing direction 2.
            // The door plays its run-out animation and then loops idle.
            setDirection(2)
            val pathPoint = pathGrid.getNode(2).position
            body.setWorldX(pathPoint.values[0])
            body.setWorldY(0f)
            body.setWorldZ(457f)
            body.setVisible(true)

            trackManager.playAnimation(0, "home_out/home_out_run", false)
            worldModel.doorController.playAnimation("open_home_out_run", getTimeScale())
            worldModel.doorController.setAnimation("idle", getTimeScale(), true)
        }

        override fun update(delta: Float) {
            val track = getActor().trackEntries[0]
            if (track == null) {
                finish()
                return
            }
            // After one second of the track, z moves from 457 to 455.
            if (track.trackTime > 1f) {
                body.setWorldZ(455f)
            }
            // dur is the elapsed time plus the remaining time, that is, the whole track. The step
            // finishes 0.6 s before the end. For example, a 2-second track finishes once trackTime
            // passes 1.4.
            val dur = track.trackTime + track.trackRemainingTime
            if (track.isComplete() || track.trackTime > dur - 0.6f) {
                finish()
            }
        }
    }

    /**
     * Loops the idle swim animation; the duration in ms is handed to TimedAction.
     */
    inner class IdleSwimAction(durationMs: Int) : TimedAction(durationMs) {
        override val name: String = "idleSwim"

        override fun start() {
            trackManager.playAnimation(0, "swimming/idle", true)
        }
    }

    inner class JumpAction : ActionTask() {
        override val name: String = "jump"

        override fun start() {
            val anim = if (isDuck) "duck" else "swimming"
            val currentAnim = getActor().trackAnimationNames[0]
            val splashOffsetX: Float
            val splashFrame: Int
            val splashDelayMs: Long

            // A run animation on track 0 selects the running jump, with the splash 250 units ahead
            // at frame 35 and the sound after 850 ms. Otherwise the standing jump uses 280, frame
            // 60 and 1800 ms.
            if (currentAnim.contains("run")) {
                trackManager.playAnimation(0, "$anim/jump_after_run", false)
                splashOffsetX = 250f
                splashFrame = 35
                splashDelayMs = 850L
            } else {
                trackManager.playAnimation(0, "$anim/jump_water", false)
                splashOffsetX = 280f
                splashFrame = 60
                splashDelayMs = 1800L
            }

            if (isDuck) {
                splashActor.setWorldX(body.getWorldX() + splashOffsetX)
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(body.getWorldZ() - 1f)
                // Animation frames at 30 fps converted to milliseconds
                val delay = (splashFrame.toFloat() / 30f * 1000f).toLong()
                // checkNotNull throws IllegalStateException if the current thread has no Clock.
                checkNotNull(Clock.currentThread()).postDelayed({
                    soundPlayer.play(splashSound)
                    splashActor.setVisible(true)
                    splashSpine.state.clearTrack(0)
                    splashSpine.state.setAnimation(0, "animation", false)
                }, delay)
            } else {
                soundPlayer.playDelayed(splashDelayMs, splashSound)
            }
        }

        override fun update(delta: Float) {
            if (isDuck) {
                // The duck glides forward at walkSpeed × speedFactor during the jump; the human's
                // velocity is eased to zero.
                swipeTracker.approach(Vector2(getActor().walkSpeed * getActor().speedFactor, 0f), 2f, delta)
            } else {
                swipeTracker.approach(Vector2(0f), 2f, delta)
            }
            val track = getActor().trackEntries[0]
            if (track == null || track.isComplete()) {
                if (!isDuck) {
                    // The human's body jumps 164.06248 units in x only when the jump ends. The
                    // splash is then shown at the new position.
                    body.setWorldX(body.getWorldX() + 164.06248f)
                    splashActor.setWorldX(body.getWorldX())
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(body.getWorldZ())
                    splashActor.setVisible(true)
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }
    }

    inner class SurfaceAction(private val value: Int) : ActionTask() {
        override val name: String = "surface"

        override fun start() {
            // value 1 faces direction 2; any other value faces direction 1.
            setDirection(if (value == 1) 2 else 1)
            trackManager.playAnimation(0, "swimming/float", false)
            splashActor.setWorldX(body.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(body.getWorldZ() - 1f)
            splashSpine.state.setAnimation(0, "animation2", false)
        }

        override fun update(delta: Float) {
            splashLoopSpine.setAlpha(0f)
            val entry = getActor().trackEntries[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }
    }

    inner class SwimAction(private val offsetX: Int) : ActionTask() {
        override val name: String = "swim"

        override fun start() {
            val pathPoint = pathGrid.getNode(18).position
            // The offset is scaled by 1.5624999. For example, offset 550 puts the target about
            // 859.4 units past node 18's x.
            targetX = pathPoint.values[0] + offsetX * 1.5624999f
            moveDelta = targetX - body.getWorldX()
            // swim_start plays first and the swim loop is queued after it. The trailing splash
            // loop starts at half alpha.
            trackManager.playAnimation(0, "swimming/swim_start", true)
            trackManager.play(0, "swimming/swim", true, true)
            splashLoopSpine.setAnimation(0, "animation", true, false)
            splashLoopSpine.setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }

        override fun update(delta: Float) {
            // The body moves at 50 × 1.5624999 × speedFactor, about 78.1 units per unit of delta
            // when speedFactor is 1.
            body.setWorldX(body.getWorldX() + Math.signum(moveDelta) * delta * 50f * 1.5624999f * getActor().speedFactor)
            // The trailing splash stays about 54.7 units behind the body, on the side opposite the
            // swim direction.
            splashLoopActor.setWorldX(body.getWorldX() - Math.signum(moveDelta) * 35f * 1.5624999f)
            splashLoopActor.setWorldZ(body.getWorldZ())

            if (moveDelta > 0f && body.getWorldX() >= targetX) {
                finish()
                splashLoopActor.setVisible(false)
            } else if (moveDelta < 0f && body.getWorldX() <= targetX) {
                finish()
                splashLoopSpine.setAlpha(0f)
            }
        }
    }

    inner class TryWaterAction : ActionTask() {
        override val name: String = "try_water"

        override fun start() {
            // Either of the two water-test animations is chosen at random.
            if (random.nextBoolean()) {
                trackManager.playAnimation(0, "swimming/testing_water", false)
            } else {
                trackManager.playAnimation(0, "swimming/testing_water2", false)
            }
        }

        override fun update(delta: Float) {
            // Keeps the trailing swim splash invisible while testing the water.
            splashLoopSpine.setAlpha(0f)
            val entry = getActor().trackEntries[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }
    }

    companion object {
        /**
         * onRainEvent uses this list to tell the scene's own steps apart from other steps, such as
         * WaitCommand, which is not listed.
         */
        private val actionClasses: Array<KClass<*>> = arrayOf(
            JumpAction::class,
            SurfaceAction::class,
            SwimAction::class,
            DiveAction::class,
            TryWaterAction::class,
            IdleSwimAction::class,
            ComeAshoreAction::class,
            HomeRunOutAction::class,
            DuckSetModeRunAction::class,
            DuckSetModeWalkAction::class,
            DuckComeAshoreAction::class,
            DuckSwimAction::class,
            DuckFlipAction::class,
            DuckSlideAction::class,
            DuckSitBackAction::class,
            DuckQuackAction::class
        )

        /**
         * Returns 0.1 for the quack. For the name in currentAnimation, it returns runSpeed if the
         * name contains "run", otherwise walkSpeed × speedFactor. Every other name gets NaN. For
         * example, with currentAnimation "duck/walk", walkSpeed 2 and speedFactor 1.5, the walk
         * animation gets 3. While currentAnimation is null, only the quack branch can match.
         */
        private fun computeTrackSpeed(scene: GrandpaSwimmingScene, name: String, fraction: Float): Float {
            return when (name) {
                "duck/krya_krya" -> 0.1f
                scene.currentAnimation -> {
                    if (name.contains("run")) {
                        scene.getActor().runSpeed
                    } else {
                        scene.getActor().walkSpeed * scene.getActor().speedFactor
                    }
                }
                else -> Float.NaN
            }
        }
    }
}
