/*
 * Tracks which level the actor is on and plans its movement as mode switches, go-to points,
 * z-transitions and turn actions queued on the script's command queue. turnTargets filters the
 * level's nav targets, and chooseNextAction chooses between walking to one and turning, or walking
 * to the level edge and then leaving or turning. Point walks run as a ChillScript sub-script that
 * checkArrival can cancel, and level changes from turnToDirection apply in callbacks queued after
 * the z-transition.
 */
package app.village.animal

import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.GoTask
import app.animal.task.IdleCommand
import app.animal.task.SetModeTask
import app.animal.task.ZTransition
import app.cat.behavior.CatPose
import app.cat.behavior.CatBehavior
import app.landscape.script.ActorScript
import app.landscape.script.BaseScript
import app.landscape.script.NavTarget
import actors.Actor
import actors.SpineAnimationData
import extensions.randomElement
import geometry.LineIntersect
import level.LevelData
import level.LevelData.LevelType
import level.ViewportGeometry
import geom.Vector2
import geom.ColorTransform as Vector3
import util.MathUtils
import kotlin.math.abs
import kotlin.random.Random

abstract class AnimalScript protected constructor(id: String, actor: Actor, flags: Int) :
    ActorScript(id, actor, flags.toUInt()) {

    private var currentLevel: LevelType = LevelType.UNDEF

    protected constructor(id: String, actor: Actor) : this(id, actor, 0)

    protected constructor(id: String, actor: Actor, flags: Int, parent: AnimalScript?) : this(id, actor, flags)

    /** The actor, as the animal scripts name it. */
    val landscapeActor: Actor get() = spineActor

    /** The walk running as this script's child (walkToPoint). */
    private var subScript: AnimalScript? = null

    /**
     * The script is remembered so checkArrival can cancel it; each call replaces the remembered
     * one, so only the latest can be cancelled that way.
     */
    fun runSubScript(script: AnimalScript) {
        subScript = script
        // The sub-script hands the actor back when it ends, so it leaves it visible.
        script.hideOnExit = false
        startBehavior(script)
    }

    // Hooks of the animal scripts: attach when started, detach when finished, fade every tick.
    protected open fun onAttach() {}

    protected open fun onDetach() {}

    protected open fun updateFade(deltaMs: Long) {}

    /** Sets the skeleton's attachments when the script starts. */
    protected open fun applyAttachments() {}

    /**
     * Base start first, then applyAttachments, then onAttach, so onAttach runs with the
     * attachments already set.
     */
    override fun doStart() {
        super.doStart()
        applyAttachments()
        onAttach()
    }

    override fun doFinish() {
        super.doFinish()
        onDetach()
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        updateFade(deltaMs)
    }

    companion object;

    var level: LevelType
        get() = currentLevel
        set(value) {
            currentLevel = value
        }

    val currentLevelData: LevelData
        get() = pathfinder.levelFor(currentLevel)

    /**
     * Each read calls createTransition again instead of keeping its result.
     */
    val activeTransition: BaseScript?
        get() {
            return if (currentLevel == LevelType.UNDEF) null else createTransition()
        }

    open fun isTransitionAllowed(from: LevelType, to: LevelType): Boolean {
        return true
    }

    protected open fun createTransition(): BaseScript? {
        return null
    }

    /**
     * Maps a segment kind to a nav target. A target whose computed X lies behind the actor in the
     * facing direction is skipped, while one level with the actor is kept. Each segment with a
     * valid, accepted kind that leads to an allowed level adds kind → target, and a later target
     * overwrites an earlier one with the same kind.
     */
    val turnTargets: Map<Int, NavTarget>
        get() {
            val result = linkedMapOf<Int, NavTarget>()
            for (t in currentLevelData.navTargets()) {
                val forward = NavTarget.computeTargetX(this, t)
                // With a direction sign of +1, a target at X 300 and the actor at X 350 give −50,
                // so the target is skipped.
                if (MathUtils.sign(direction) * (forward - landscapeActor.worldX) < 0f) {
                    continue
                }
                for (s in t.segments) {
                    val direction = s.kind
                    if (MathUtils.isValid(direction) && s.accepts(direction)) {
                        if (isTransitionAllowed(currentLevel, currentLevel.forDirection(direction))) {
                            result[direction] = t
                        }
                    }
                }
            }
            return result
        }

    fun pickRandomTurnTarget(): NavTarget? {
        val targets = turnTargets
        if (targets.isEmpty()) {
            return null
        }
        // Picks a random entry, not the closest one; null when no target passes
        // the filters.
        return targets.getValue(targets.keys.elementAt(Random.nextInt(targets.size)))
    }

    /**
     * The mode's turn clip is used when either angle is 0 or the angles differ by 90 or more: 45
     * and 135 give a turn, while 45 and 90 give null.
     */
    override fun getTurnAnimation(cur: String, next: String): Array<String>? {
        val curAngle = getAngleByAnimation(cur)
        val nextAngle = getAngleByAnimation(next)
        if ((curAngle == 0 || nextAngle == 0) || abs(curAngle - nextAngle) >= 90) {
            return arrayOf(actor.mode() + "/" + "turn")
        }
        return null
    }

    /**
     * Turn clips, matched on the last path part, and anything under walk/transition/ get zero;
     * every other pair uses the base duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        val animName = cur.substringAfterLast("/")
        if (animName.contains("turn")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }

        return super.getTransitionDuration(cur, next)
    }

    /**
     * Only walk→run and run→walk, in either the 0 or default variant, map to the two transition
     * clips; every other pair goes to the base.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        when (cur) {
            "walk/0", "walk/default" -> {
                if (next == "run/default" || next == "run/0") {
                    return arrayOf("run/walk_run")
                } else {
                    return super.getTransitionAnimations(cur, next)
                }
            }

            "run/0", "run/default" -> {
                if (next == "walk/0" || next == "walk/default") {
                    return arrayOf("run/run_walk")
                } else {
                    return super.getTransitionAnimations(cur, next)
                }
            }

            else -> return super.getTransitionAnimations(cur, next)
        }
    }

    override fun getMoveAnimationNames(): Set<String> {
        return super.getMoveAnimationNames() + setOf("run/walk_run", "run/run_walk")
    }

    protected open fun findNextScript(): AnimalScript? {
        return null
    }

    val nextScript: AnimalScript?
        get() {
            return findNextScript()
        }

    /**
     * Both X targets come from the actor's X at enqueue time, not from where the first go ends: at
     * X 500 with sign +1 it runs to 600, then walks to 900 and stops, both at z plus 25.
     */
    protected fun queueRunAndWalk() {
        val z = landscapeActor.worldZ + 25f
        enqueueCommand(SetModeTask("run"))
        enqueueCommand(
            GoTask(Vector2(landscapeActor.worldX + MathUtils.sign(landscapeActor.direction) * 100f, z)).apply {
                waitCycle = true
            }
        )

        enqueueCommand(SetModeTask("walk"))
        enqueueCommand(
            GoTask(Vector2(landscapeActor.worldX + MathUtils.sign(landscapeActor.direction) * 400f, z)).apply {
                waitCycle = true
                stop = true
            }
        )
    }

    // When the actor stands near the base level's z, drop the current plan and run off.
    protected fun checkArrival() {
        // Open window of ±20 around the road level's z: for a road z of 1000, only a worldZ
        // strictly between 980 and 1020 counts.
        val baseZ = pathfinder.levelFor(LevelType.ROAD).zPosition()
        if (landscapeActor.worldZ > baseZ - 20f && landscapeActor.worldZ < baseZ + 20f) {
            // The sub-script and the state machine are cleared first, so the run-and-walk plan
            // replaces whatever was pending.
            subScript?.cancel()
            stateMachine.clear()
            if (this is CatBehavior) {
                worldModel.catActor.pose = CatPose.STAND
            }
            queueRunAndWalk()
            setState(IdleCommand())
        }
    }

    /**
     * Half the time it walks to a random turn target and turns by one of its segment kinds.
     * Otherwise, or when there is no target, it walks to the level edge and then either walks away
     * and finishes (70%) or queues a TurnAction.
     */
    protected fun chooseNextAction() {
        if (Random.nextFloat() < 0.5f) {
            val target = pickRandomTurnTarget()
            if (target != null) {
                walkToPoint(target.getTargetPoint(this))
                // turnToDirection throws for any kind other than 3 or 4.
                turnToDirection(target.segments.randomElement().kind)
                return
            }
        }

        val edge = currentLevelData.edgeFor(direction)
        walkToPoint(Vector2(edge, landscapeActor.worldZ))

        if (Random.nextFloat() < 0.7f) {
            walkAway()
            enqueueCommand(FinishAction())
        } else {
            enqueueCommand(TurnAction(MathUtils.sideIndex(direction)))
        }
    }

    /**
     * The ChillScript drives this script's actor and is started through runSubScript, so
     * checkArrival can cancel it.
     */
    protected fun walkToPoint(v: Vector2) {
        ChillScript(this, v).also { walk ->
            runSubScript(walk)
        }
    }

    /**
     * The entry point lies 200 units behind the level's start X, against the facing direction:
     * start X 0 with sign +1 gives −200. The forward walk follows once the queue reaches the
     * callback.
     */
    fun enterScene() {
        val data = currentLevelData
        val target = NavTarget(data.startX(direction), data.zPosition())
        moveToTarget(target.startX - 200 * MathUtils.sign(direction), data.zPosition())
        enqueueCallback {
            walkForward()
        }
    }

    open fun walkAway() {
        // Exit planning is deferred to a callback so it uses the actor's position when the queue
        // reaches it, not at call time.
        if (direction == 2 && currentLevel == LevelType.BENCH) {
            walkToBenchPath()
        } else {
            enqueueCallback {
                planExitPath()
            }
        }
    }

    /**
     * Kind 4 uses the previous level and previousTurnRange, and kind 3 the next level and
     * turnRange. checkNotNull throws when that range is missing.
     */
    fun turnToDirection(kind: Int) {
        when (kind) {
            4 -> {
                val levelData = currentLevelData
                val previousLevel = levelData.previousLevel()
                val animInfo = checkNotNull(levelData.previousTurnRange())
                enqueueCommand(
                    ZTransition(
                        animInfo.animName(),
                        "motion",
                        previousLevel.zPosition(),
                        animInfo.zScale()
                    )
                )
                enqueueCallback {
                    currentLevel = previousLevel.type
                }
            }

            3 -> {
                val levelData = currentLevelData
                val nextLevel = levelData.nextLevel()
                val animInfo = checkNotNull(levelData.turnRange())
                enqueueCommand(
                    ZTransition(
                        animInfo.animName(),
                        "motion",
                        nextLevel.zPosition(),
                        animInfo.zScale()
                    )
                )
                enqueueCallback {
                    currentLevel = nextLevel.type
                }
            }

            else -> error("Unexpected direction=$kind")
        }
    }

    /**
     * Outside the bench case, the actor is placed at afterZ just past its side's screen edge.
     * Commands are queued only when the target is ahead and the actor is outside the level's walk
     * range.
     */
    protected open fun moveToTarget(
        afterX: Float,
        afterZ: Float,
    ) {
        if (currentLevel == LevelType.BENCH && direction == 1) {
            walkToBenchViaRun()
            return
        }

        val side = MathUtils.sideIndex(direction)
        landscapeActor.worldZ = afterZ
        // Offset by half the screen width against the facing direction: edge X 0, sign +1 and
        // width 80 give screenX −40.
        landscapeActor.screenX = worldModel.edgeScreenX(side) - MathUtils.sign(direction) * landscapeActor.screenWidth / 2f
        // A target behind the actor leaves it parked at the edge with nothing queued.
        if ((afterX - landscapeActor.worldX) * MathUtils.sign(direction) < 0) {
            return
        }
        if (landscapeActor.worldX < currentLevelData.walkRange().min() || landscapeActor.worldX > currentLevelData.walkRange().max()) {
            // Ensures at least 100 units of run: sign +1, afterX 150 and worldX 100 give 50 < 100,
            // so worldX becomes 50.
            if ((afterX - landscapeActor.worldX) * MathUtils.sign(direction) < 100) {
                landscapeActor.worldX = afterX - MathUtils.sign(direction) * 100f
            }

            enqueueCommand(SetModeTask("run"))
            enqueueCommand(GoTask(Vector2(afterX, afterZ)).apply {
                waitCycle = true
            })
        }
    }

    private fun walkForward() {
        enqueueCommand(SetModeTask("walk"))
        val target = Vector2(landscapeActor.worldX + MathUtils.sign(direction) * 100f, landscapeActor.worldZ)
        enqueueCommand(GoTask(target).apply { waitCycle = true })
    }


    /**
     * Uses fixed depths 1150 and 1400, with targets at rightEdge − 450 and rightEdge. Nothing is
     * queued unless the off-viewport X at 1150 exceeds the nearer target. Both branches end by
     * going to the 1150 target and switching to walk.
     */
    private fun walkToBenchViaRun() {
        val viewport = ViewportGeometry(landscapeView)
        val targetAbsX0 = viewport.rightEdge() - 450f
        val targetAbsX1 = viewport.rightEdge()
        val dir = MathUtils.sideIndex(direction)

        val offViewX0 = actor.getCenterXOffViewport(dir, 1150f)
        if (!(offViewX0 > targetAbsX0)) return
        enqueueCommand(SetModeTask("run"))
        val offViewX1 = actor.getCenterXOffViewport(dir, 1400f)
        if (offViewX1 < targetAbsX1) {
            val (sx, sz) = LineIntersect.intersect(
                1150f, targetAbsX0, targetAbsX1, 1400f, offViewX0, offViewX1
            ) ?: error("these lines must intersect")
            landscapeActor.worldX = sx
            landscapeActor.worldZ = sz
        } else {
            landscapeActor.worldX = actor.getCenterXOffViewport(dir, 1400f)
            landscapeActor.worldZ = 1400f
            enqueueCommand(GoTask(Vector2(targetAbsX1, 1400f)))
        }

        enqueueCommand(GoTask(Vector2(targetAbsX0, 1150f)))
        enqueueCommand(SetModeTask("walk"))
    }

    /**
     * Reaches the level's direction-2 edge in the current mode, then runs toward z plus 300. It
     * goes to the LineIntersect point when the off-viewport X there lies inside the right edge,
     * otherwise along the right edge to that X.
     */
    private fun walkToBenchPath() {
        val levelData = currentLevelData
        val edgeX = levelData.edgeFor(2)
        val levelZ = levelData.zPosition()
        val dir = direction
        enqueueCommand(GoTask(Vector2(edgeX, levelZ)))
        enqueueCommand(SetModeTask("run"))

        val offViewX0 = actor.getCenterXOffViewport(dir, levelZ)
        val rightEdge = ViewportGeometry(landscapeView).rightEdge()
        val farZ = levelData.zPosition() + 300f
        var offViewX1 = actor.getCenterXOffViewport(dir, farZ)
        if (offViewX1 < rightEdge) {
            val (sx, sz) = LineIntersect.intersect(
                levelZ, edgeX, rightEdge, farZ, offViewX0, offViewX1) ?: error("these lines must intersect")
            enqueueCommand(GoTask(Vector2(sx, sz)))
        } else {
            enqueueCommand(GoTask(Vector2(rightEdge, farZ)))
            offViewX1 = actor.getCenterXOffViewport(dir, farZ)
            enqueueCommand(GoTask(Vector2(offViewX1, farZ)))
        }
    }

    /**
     * Tasks are inserted at index 0, ahead of anything already queued. With dirSign +1, range end
     * 800, exit 1000 and the actor at 500, it queues Go(800), run, Go(1000); an actor at 900 skips
     * Go(800).
     */
    private fun planExitPath() {
        val tasks = arrayListOf<ActionTask>()
        val dirSign = MathUtils.sign(direction)
        val rangeEnd = if (direction == 1) currentLevelData.walkRange().min() else currentLevelData.walkRange().max()
        val exitX = actor.getCenterXOffViewport(direction)
        val actorX = landscapeActor.worldX
        val actorZ = landscapeActor.worldZ
        if ((exitX - rangeEnd) * dirSign > 0) {
            if ((rangeEnd - actorX) * dirSign > 0) {
                tasks.add(GoTask(Vector2(rangeEnd, actorZ)))
            }
            tasks.add(SetModeTask("run"))
        }
        tasks.add(GoTask(Vector2(exitX, actorZ)))
        stateMachine.insertAll(0, tasks)
    }

    /**
     * Accepts only sides 1 and 2; require throws for any other value.
     */
    inner class TurnAction(targetDirection: Int) : ActionTask() {

        private val direction = targetDirection
        private val turnName = "turn(${MathUtils.name(targetDirection)})"
        var inPlace = false

        init {
            require(targetDirection in listOf(1, 2))
        }

        override val name: String
            get() {
                return turnName
            }

        /**
         * Damps the swipe velocity each frame while the clip plays; checkNotNull throws if track 0
         * has no entry.
         */
        override fun update(dt: Float) {
            swipeTracker.dampVelocity(Vector3(0f), 4f, dt)

            val entry = checkNotNull(actor.trackEntries()[0])
            if (entry.isComplete()) {
                // Completes once the clip on track 0 finishes; the direction is set from
                // direction before the velocity reset.
                setDirection(MathUtils.sideIndex(this@AnimalScript.direction))

                //reset to defaults
                val velocity = swipeTracker.getVelocity()
                velocity.values()[0] = 0f
                velocity.values()[1] = 0f
                velocity.values()[2] = 0f
                // Restarts x motion at the script's speed: speed 100, sign +1 and a swipe speed
                // factor of 2 give 50. In walk mode, an actor speed factor of 0.5 makes it 25.
                swipeTracker.getVelocity().values()[0] = speed * MathUtils.sign(this@AnimalScript.direction) / swipeTracker.getSpeedFactor()
                if (actor.mode() == "walk") {
                    swipeTracker.getVelocity().values()[0] *= actor.speedFactor
                }
                finish()
            }
        }

        override fun start() {
            this@AnimalScript.landscapeActor.isVisible = true
            if (direction == this@AnimalScript.direction) {
                finish()
                return
            }
            var animName = actor.mode() + "/" + currentTurnName()
            // Without a turn clip in this mode it falls back to walking; the name is rebuilt after
            // startWalking because the mode has changed.
            if (!spine.state.hasAnimation(animName)) {
                this@AnimalScript.startWalking()
                animName = actor.mode() + "/" + currentTurnName()
            }

            trackManager.playEntry(0, SpineAnimationData(animName, false))
        }

        private fun currentTurnName(): String {
            return if (inPlace) "turn_in_place" else "turn"
        }
    }
}
