package app.grandpa

import actors.Actor
import actors.Actor.InertiaMode
import app.landscape.head.HomeHumanScript
import mood.GrandpaAnimations
import app.animal.task.ActionTask
import app.animal.task.IdleCommand
import util.Settings
import app.landscape.script.SoundPlayer
import sound.SoundPlayback
import kotlin.random.Random
import app.landscape.head.HeadActor
import geom.Vector2
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandpaBaseScene(id: String, actor: Actor, flags: Int) : HomeHumanScript(id, actor, flags) {
    /**
     * Only GrandpaActor instances are valid; any other actor fails this cast while the scene is
     * being built.
     */
    protected val grandpaActor: GrandpaActor = actor as GrandpaActor

    /** Grandpa's mood as his life loop passes it (GrandpaActor); scenes without one of their own read it. */
    protected var sceneMood: app.mood.Mood? = null
        private set

    fun setMood(mood: app.mood.Mood) {
        sceneMood = mood
    }
    private val speedSetting = Settings.getSpeed()
    private val pigSprite = worldModel.pigActor
    private val pigSpine
        get() = pigSprite.spineObject
    private var phase = 0
    private fun speedSetup() {
        motion.setInertiaMode(InertiaMode.NO_INERTIA)
        animationController.setTrackCount(1)
        animationController.setSpeedScale(1.3f)

        setApproachSpeed(.6f)

        grandpaActor.name = "grandpa"
    }

    init {
        speedSetup()
    }

    override fun getHomeOutAnimation(isRandom: Boolean): Pair<String, String> {
        // Phase 1 and 2 pick the first and second exit, any other value the third.
        var outAnim = when (phase) {
            1 -> GrandpaAnimations.homeOutNames[0]
            2 -> GrandpaAnimations.homeOutNames[1]
            else -> GrandpaAnimations.homeOutNames[2]
        }
        // Falls back to the plain exit when this skeleton lacks the chosen one.
        if (!spine.state.hasAnimation(outAnim)) {
            outAnim = "home_out"
        }
        val plainDoorAnim = "open_home_out"
        val moodDoorAnim = when (outAnim) {
            GrandpaAnimations.homeOutNames[0] -> "open_home_out_happy"
            GrandpaAnimations.homeOutNames[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }

        // Uses the door animation matching the mood only if the door has it.
        return Pair(outAnim, if (worldModel.doorController.hasAnimation(moodDoorAnim)) moodDoorAnim else plainDoorAnim)
    }

    override fun onHomeIn(immediate: Boolean) {
        setDirection(1)

        // Simple mode always uses entrance 0 and plays it at normal speed.
        val pick = if (actorEngine.isSimpleMode()) 0 else pickEntranceType()
        val (grandpaAnim, doorAnim) = getHomeInAnimation(pick)
        // A skeleton without the scene entrance gets the plain one, played as entrance 0.
        val entrance = if (doorAnim == "open_home_in") 0 else pick
        val timeScale = when (entrance) {
            1 -> 3f
            // 286 / 30f is about 9.53, a speed factor for the pig scene.
            2 -> 286 / 30f
            else -> 1f
        }
        spineActor.setTimeScale(timeScale)
        val grandpaTrack = trackManager.play(0, grandpaAnim, false, immediate)
        val doorTrack = worldModel.doorController.playAnimation(doorAnim, getTimeScale())
        // Keeps grandpa's track and the door track paired so they stay in step.
        if (grandpaTrack != null && doorTrack != null) {
            trackSyncs.add(Pair(grandpaTrack, doorTrack))
        }
        if (entrance == 2) {
            pigSprite.setVisible(true)
            pigSprite.setDirection(2)
            pigSprite.setFlipX(false)
            pigSprite.setWorldX(actor.worldX)
            pigSprite.setWorldY(actor.worldY)
            // Put one unit in front of the door in Z so the pig draws over it.
            pigSprite.worldZ = checkNotNull(worldModel.doorController.doorActor).worldZ + 1f
            pigSpine.setPlaying(true)

            val pigSound = random.nextInt(3, 6)
            // Plays a pig sound after 4000 ms, 120 frames at 30 per second; nextInt(3, 6) gives 3
            // to 5.
            audio.playDelayed(120 * 1000L / 30L, "pig$pigSound.ogg")

            val pigTrack = pigSpine.setAnimation(0, listOf("scene/open_door", "scene/open_door2").random(), false, true)
            pigTrack.setTimeScale(getTimeScale())
            // The pig is hidden when its door animation ends.
            pigTrack.runOnComplete {
                pigSprite.setVisible(false)
            }

            if (grandpaTrack != null) {
                trackSyncs.add(Pair(grandpaTrack, pigTrack))
            }
            // A zero-step update applies the new pose at once, so the pig does not show a stale
            // frame.
            pigSpine.update(0.0f)
        }
        worldModel.doorController.setAnimation("idle", 1.0f, true)
    }
    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switches to the umbrella end at once, with no blend.
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDuration(cur, next)
    }

    protected open fun pickEntranceType(): Int {
        return pickVariant()
    }

    protected fun playUmbrella() {
        loadSkeleton("umbrella", "animation", 1f)
    }

    inner class UmbrellaOpenAction : ActionTask() {
        private val animation = "umbrellaOpen"
        override fun identifier(): String {
            return animation
        }

        override fun tick(dt: Float) {
            // The umbrella is attached only once the open animation is done.
            animateThen(0, dt) {
                actorEngine.attachItem(0, 0, "umbrella", null, 0f, 0.93f)
            }
        }

        override fun start() {
            actor.setVisible(true)
            trackManager.play(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : ActionTask() {
        private val animation = "umbrellaClose"
        override fun identifier(): String {
            return animation
        }

        override fun tick(dt: Float) {
            notifyProgress(0, dt)
        }

        override fun start() {
            actor.setVisible(true)
            // The umbrella is removed before the close animation starts.
            actorEngine.removeItem("umbrella")
            trackManager.play(0, "umbrella/end_left", false)
        }
    }

    inner class StretchAction : ActionTask() {
        private val animation = "stretch"
        override fun identifier(): String {
            return animation
        }

        override fun tick(dt: Float) {
            notifyProgress(0, dt)
        }

        override fun start() {
            actor.setVisible(true)
            trackManager.play(0, "stretch", false)
        }
    }

    override fun doFinish() {
        super.doFinish()
        pigSprite.setVisible(false)
        actorEngine.removeItem("umbrella")
    }

    override fun getTimeScale(): Float {
        return speedSetting
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        // While entering, the pig is hidden when grandpa's track ends; with no track the scene
        // goes straight to idle.
        if (stateMachine.currentTaskClass == HomeHumanScript.HomeInState::class) {
            val animationTrack = animationController.getTracks()[0]
            if (animationTrack == null) {
                pigSprite.setVisible(false)
                setState(IdleCommand())
            } else if (animationTrack.isComplete) {
                pigSprite.setVisible(false)
            }
        }
        onUpdate(deltaMs)
        update(deltaMs)
    }

    /**
     * After leaving water or the house, walking starts with "walk/start"; any other next step uses
     * no bridging names.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") return arrayOf("walk/start")
            return null
        }
        if (GrandpaAnimations.homeOutNames.contains(cur)) {
            if (next == "walk/0") return arrayOf("walk/start")
            return null
        }
        return super.getTransitionAnimations(cur, next)
    }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        // "walk/start" plays at 0.75 speed.
        if (name == "walk/start") {
            return .75f
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    override fun prepare() {
        super.prepare()
        pigSprite.load { _ ->
        }
    }

    override fun getMoveAnimationNames(): Set<String> {
        // These names count as moves as well as the inherited ones.
        return super.getMoveAnimationNames() + GrandpaAnimations.homeOutNames + setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
    }

    override fun getHomeInAnimation(leg: Int): Pair<String, String> {
        if (!actorEngine.isSimpleMode()) {
            when (leg) {
                1 -> {
                    // The scene entrances need their own animation; without it they fall through
                    // to the plain entrance.
                    if (spine.state.hasAnimation(GrandpaAnimations.homeInNames[0])) {
                        return Pair(GrandpaAnimations.homeInNames[0], "open_home_in_scene")
                    }
                }
                2 -> {
                    if (spine.state.hasAnimation(GrandpaAnimations.homeInNames[5])) {
                        return Pair(GrandpaAnimations.homeInNames[5], "open_scene_pig2")
                    }
                }
                else -> {}
            }
        }

        // Uses the second name if the skeleton has it, else the third.
        val poseName = if (spine.state.hasAnimation(GrandpaAnimations.homeInNames[1])) GrandpaAnimations.homeInNames[1] else GrandpaAnimations.homeInNames[2]
        return Pair(poseName, "open_home_in")
    }

    fun setPhase(phase: Int) {
        this.phase = phase
    }

    // The hooks and helpers the grandpa scenes use under their own names.

    /** Scene-start hooks, run in this order after the base start (onActivate, onStart). */
    protected open fun onInit() {}
    protected open fun build() {}
    protected open fun buildScene() {}
    protected open fun startScene() {}
    protected open fun enter() {}

    override fun doStart() {
        // Flag 1 starts the scene in place, out of the house: grandpa is seen there (without it
        // the home-out hides him until he steps out of the door).
        if (hasFlag(1)) actor.isVisible = true
        super.doStart()
        onInit()
        build()
        buildScene()
        startScene()
        enter()
    }

    /** Per-tick hooks, after the base tick. */
    protected open fun onUpdate(deltaMs: Long) {}
    protected open fun update(deltaMs: Long) {}

    /** Teardown hook, before the base dispose. */
    protected open fun onDispose() {}

    override fun dispose() {
        onDispose()
        super.dispose()
    }

    /** The entrance variant; pickEntranceType asks it unless overridden. */
    protected open fun pickVariant(): Int = random.nextInt(3)

    /** The rotation clip that turns grandpa out of [walkAnim], null when none fits. */
    protected open fun resolveWalkAnim(walkAnim: String, useRotation: Boolean): String? =
        super.getRotationAnimation(walkAnim, useRotation)

    override fun getRotationAnimation(walkAnim: String, stepRight: Boolean): String? = resolveWalkAnim(walkAnim, stepRight)

    /** True while [baseAnim] keeps the head still. */
    protected open fun isBlockedAnimation(baseAnim: String): Boolean = !super.canMoveHead(baseAnim)

    override fun canMoveHead(baseAnim: String): Boolean = !isBlockedAnimation(baseAnim)

    protected val motion get() = swipeTracker

    // Getters, not stored: the init block above uses them before this part of the body is initialised.
    protected val animationController: AnimationController get() = AnimationController()

    /** Grandpa's tracks: how many the scene drives, their speed, and per-clip speeds. */
    inner class AnimationController {
        /** The scene drives the first [count] tracks; the head and hand tracks stay the actor's. */
        private var trackCount = 1

        fun setTrackCount(count: Int) {
            trackCount = count
        }

        fun setSpeedScale(scale: Float) = spineActor.setSpeedScale(scale)
        fun getTracks(): Array<SpineTrackEntry?> = spineActor.getTrackEntries().copyOf(trackCount)
        fun setSpeedProvider(provider: (String, Float) -> Float) = spineActor.setSpeedProvider(provider)

        /** The time scale of the walk clip at grandpa's current pace. */
        fun getMoveSpeed(): Float = spineActor.animationSpeed()
    }

    /** The pace at which the motion tracker pulls grandpa toward its targets. */
    protected fun setApproachSpeed(factor: Float) = swipeTracker.setSpeedFactor(factor)
    protected val head: HeadActor get() = head()
    protected val headActor: HeadActor get() = head()
    protected val host: GrandpaActor get() = grandpaActor
    protected val character: Actor get() = spineActor
    protected val view: Actor get() = spineActor

    /** The weight of a head clip when one is drawn for the scene (GrandpaSingleAnimation); 1 for each. */
    open fun getHeadWeight(headAnim: String): Float = 1f

    /** The state hook GrandpaFishing and GrandpaIceSkating override: every new state passes it. */
    protected open fun setAction(v: ActionTask) {
        super.setState(v)
    }

    override fun setState(v: ActionTask) = setAction(v)

    /** Flags read as plain numbers; a cleared flag reads as unset. */
    private var clearedFlags = 0u
    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt()) && (flag.toUInt() and clearedFlags) == 0u
    protected fun clearFlag(flag: Int) {
        clearedFlags = clearedFlags or flag.toUInt()
    }

    protected fun waitFor(ms: Int) = enqueueWait(ms.toLong())

    /** Bodies grandpa may walk through in this scene (the bench he sits on). */
    private val passableBodies = ArrayList<Any?>()
    protected fun getPassableBodies(): MutableList<Any?> = passableBodies

    /** Ends the running step once [done] holds. */
    protected fun advanceUntil(dt: Float, done: () -> Boolean) {
        if (done()) stateMachine.current.endTask()
    }
    protected fun tickUntil(dt: Float, done: () -> Boolean) = advanceUntil(dt, done)

    /** Ends the running step once its clip on [track] is done. */
    protected fun notifyProgress(track: Int, dt: Float) = stateMachine.current.updateTrack(track, dt)
    protected fun animateThen(track: Int, dt: Float, then: () -> Unit) = stateMachine.current.updateTrack(track, dt, then)

    /** Keeps the companions sitting beside grandpa (the bench visitor) from overlapping him. */
    protected val companions get() = pairedActors

    /** Applies the motion with the tracker's damping and no pull; the step ends once its clip on [track] is done. */
    protected fun updateMotion(track: Int, dt: Float) {
        swipeTracker.approach(Vector2(0f), swipeTracker.damping, dt)
        notifyProgress(track, dt)
    }

    // Sounds and head looks under the names the scenes call them.
    protected fun SoundPlayer.loadSoundFor(path: String, loop: Boolean = false) = loadSound(path, loop)
    protected fun SoundPlayer.playSoundEffect(path: String) = loadSound(path)
    protected fun SoundPlayer.playSoundDelayedFor(delayMs: Long, path: String) = playSoundDelayed(delayMs, path, false, 1f)
    protected fun SoundPlayer.play(sound: SoundPlayback) = playSound(sound)
    protected fun SoundPlayer.playDelayed(delayMs: Long, sound: SoundPlayback) = playLoadedSoundDelayed(delayMs, sound)
    protected fun HeadActor.lookAt(type: HeadActor.HeadVariation, target: BaseActor? = null, timeLeft: Int = Int.MAX_VALUE) =
        setHeadVariation(type, target, timeLeft)

    /** A whole number from [from] up to, not including, [until]. */
    protected fun Random.range(from: Int, until: Int): Int = nextInt(from, until)

    protected val audio: Audio get() = Audio()

    /** Plays sounds at grandpa's position. */
    inner class Audio {
        fun play(path: String) = soundPlayer.loadSound(path)
        fun playDelayed(delayMs: Long, path: String) = soundPlayer.playSoundDelayed(delayMs, path, false, 1f)
    }

    protected val actorEngine: ActorEngine get() = ActorEngine()

    /** Items in grandpa's hands and on other skeletons. */
    inner class ActorEngine {
        fun isSimpleMode(): Boolean = Settings.isSimpleMode

        fun attachItem(side: Int, mode: Int, itemName: String, item: BaseActor?, x: Float, y: Float) =
            head().attachItemToHand(side, mode, itemName, item, x, y)

        fun removeItem(itemName: String) = head().detachItem(itemName)

        /** Puts the [path] attachment in grandpa's [slot] as [name]. */
        fun addItem(
            slot: String, path: String, x: Float, y: Float, angle: Float, scaleX: Float, scaleY: Float,
            offsetX: Float, offsetY: Float, duration: Float, follow: Boolean, name: String
        ) = spineActor.addAttachment(slot, path, x, y, angle, scaleX, scaleY, offsetX, offsetY, duration, follow, name)

        fun removeItemFrom(name: String, slot: String) = spineActor.removeAttachment(slot, name)
    }

    companion object {
        /** The bare-head idles; the scenes in swimwear pick one. */
        val idleAnimations get() = nakedNames
        fun nakedAnimations() = nakedNames
        fun slotNames() = headNames
        val nakedNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")
        val headNames = arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
    }
}
