package app.grandpa

import actors.Actor
import actors.Actor.InertiaMode
import app.landscape.head.HomeHumanScript
import mood.GrandpaAnimations
import app.animal.task.ActionTask
import app.animal.task.IdleCommand
import util.Settings

abstract class GrandpaBaseScene(id: String, actor: Actor, startType: Int) : HomeHumanScript(id, actor, startType) {
    /**
     * Only GrandpaActor instances are valid; any other actor fails this cast while the scene is
     * being built.
     */
    protected val grandpaActor: GrandpaActor = actor as GrandpaActor
    private val speed2 = Settings.getSpeed()
    private val pigSprite = worldModel.pigActor
    private val spine2
        get() = pigSprite.spine
    private var phase = 0
    private fun speedSetup() {
        motion.setInertiaMode(InertiaMode.NO_INERTIA)
        animationController.setTrackCount(1)
        animationController.setSpeedScale(1.3f)

        setApproachSpeed(.6f)

        grandpaActor.setCharacter("grandpa")
    }

    init {
        speedSetup()
    }

    override fun getHomeOutAnimations(z: Boolean): Pair<String, String> {
        // Phase 1 and 2 pick the first and second exit, any other value the third.
        var grandpaHouseInOutId = when (phase) {
            1 -> GrandpaAnimations.homeOutNames[0]
            2 -> GrandpaAnimations.homeOutNames[1]
            else -> GrandpaAnimations.homeOutNames[2]
        }
        // Falls back to the plain exit when this skeleton lacks the chosen one.
        if (!spine.state.hasAnimation(grandpaHouseInOutId)) {
            grandpaHouseInOutId = "home_out"
        }
        val grandpaHouseOutId = "open_home_out"
        val grandpaStockId = when (grandpaHouseInOutId) {
            GrandpaAnimations.homeOutNames[0] -> "open_home_out_happy"
            GrandpaAnimations.homeOutNames[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }

        // Uses the door animation matching the mood only if the door has it.
        return Pair(grandpaHouseInOutId, if (worldModel.doorController.hasAnimation(grandpaStockId)) grandpaStockId else grandpaHouseOutId)
    }

    override fun startHomeIn(z: Boolean) {
        setDirection(1)

        // Simple mode always uses entrance 0 and plays it at normal speed.
        val leg = if (actorEngine.isSimpleMode()) 0 else pickEntranceType()
        val (poseName, poseLabel) = getHomeInAnimations(leg)
        val timeScale = when (leg) {
            1 -> 3f
            // 286 / 30f is about 9.53, a speed factor for the pig scene.
            2 -> 286 / 30f
            else -> 1f
        }
        setSpeed(timeScale)
        val t1 = movement.startAnimation(0, poseName, false, z)
        val t2 = worldModel.doorController.playAnimation(poseLabel, getTimeScale())
        // Keeps grandpa's track and the door track paired so they stay in step.
        if (t1 != null && t2 != null) {
            trackSyncs.add(Pair(t1, t2))
        }
        if (leg == 2) {
            pigSprite.setVisible(true)
            pigSprite.setDirection(2)
            pigSprite.setFlipX(false)
            pigSprite.setWorldX(actor.worldX)
            pigSprite.setWorldY(actor.worldY)
            // Put one unit in front of the door in Z so the pig draws over it.
            pigSprite.worldZ = checkNotNull(worldModel.doorController.doorActor).worldZ + 1f
            spine2.setPlaying(true)

            val pc = random.nextInt(3, 6)
            // Plays a pig sound after 4000 ms, 120 frames at 30 per second; nextInt(3, 6) gives 3
            // to 5.
            audio.playDelayed(120 * 1000L / 30L, "pig$pc.ogg")

            val t2 = spine2.setAnimation(0, listOf("scene/open_door", "scene/open_door2").random(), false, true)
            t2.setTimeScale(getTimeScale())
            // The pig is hidden when its door animation ends.
            t2.runOnComplete {
                pigSprite.setVisible(false)
            }

            if (t1 != null) {
                trackSyncs.add(Pair(t1, t2))
            }
            // A zero-step update applies the new pose at once, so the pig does not show a stale
            // frame.
            spine2.update(0.0f)
        }
        worldModel.doorController.setAnimation("idle", 1.0f, true)
    }
    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switches to the umbrella end at once, with no blend.
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDuration(cur, next)
    }

    protected open fun pickEntranceType(): Int {
        return random.nextInt(3)
    }

    protected fun playUmbrella() {
        addAccessory("umbrella", "animation", 1f)
    }

    inner class UmbrellaOpenAction : ActionTask() {
        private val animation = "umbrellaOpen"
        override fun getName(): String {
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
            movement.playAnimation(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : ActionTask() {
        private val animation = "umbrellaClose"
        override fun getName(): String {
            return animation
        }

        override fun tick(dt: Float) {
            animate(0, dt)
        }

        override fun start() {
            actor.setVisible(true)
            // The umbrella is removed before the close animation starts.
            actorEngine.removeItem("umbrella")
            movement.playAnimation(0, "umbrella/end_left", false)
        }
    }

    inner class StretchAction : ActionTask() {
        private val animation = "stretch"
        override fun getName(): String {
            return animation
        }

        override fun tick(dt: Float) {
            animate(0, dt)
        }

        override fun start() {
            actor.setVisible(true)
            movement.playAnimation(0, "stretch", false)
        }
    }

    override fun onStop() {
        super.onStop()
        pigSprite.setVisible(false)
        actorEngine.removeItem("umbrella")
    }

    override fun getTimeScale(): Float {
        return speed2
    }

    override fun updateState(l: Long) {
        super.updateState(l)
        // While entering, the pig is hidden when grandpa's track ends; with no track the scene
        // goes straight to idle.
        if (stateMachine.stateClass == HomeHumanScript.HomeInState::class) {
            val animationTrack = animationController.getTracks()[0]
            if (animationTrack == null) {
                pigSprite.setVisible(false)
                setState(IdleCommand())
            } else if (animationTrack.isComplete) {
                pigSprite.setVisible(false)
            }
        }
    }

    /**
     * After leaving water or the house, walking starts with "walk/start"; any other next step uses
     * no bridging names.
     */
    override fun getAnimationNames(cur: String, next: String): Array<String>? {
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") return arrayOf("walk/start")
            return null
        }
        if (GrandpaAnimations.homeOutNames.contains(cur)) {
            if (next == "walk/0") return arrayOf("walk/start")
            return null
        }
        return super.getAnimationNames(cur, next)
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

    override fun getHomeInAnimations(leg: Int): Pair<String, String> {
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

    companion object {
        val nakedNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")
        val headNames = arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
    }
}
