/*
 * Runs a woodcutting scene. Setup places the body hidden at node 2, brings it to node 35 and
 * queues a mood-driven sequence of chops, failed chops, idle pauses and sweat breaks. The sequence
 * then collects firewood and returns home. A rain event strips the queued animation actions, so
 * the walk home still runs. The scene's animator tints every listed slot on each played clip. A
 * firewood actor is prepared and added to the world once its skeleton loads.
 */
package app.grandpa

import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import actors.Actor
import util.Clock
import color.ColorMath
import geom.Vector2
import app.mood.Mood
import app.event.ActionQueue
import actors.SpineAnimationData
import app.landscape.script.ActorScript
import app.landscape.script.SpineAnimator
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class WoodcutterScene(actor: Actor, private val mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_woodcutter", actor, flags), ActionQueue.EventListener {
    private val animator = SlotTintingAnimator(this)
    private val animNames = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    /**
     * Every play through trackManager, including the chop actions, goes through the slot-tinting
     * animator.
     */
    override val trackManager: SlotTintingAnimator get() {
        return this.animator
    }

    private fun isAnimationAction(action: ActionTask?): Boolean {
        return action is AnimationAction || action is WoodcutterScene.ChopSoundAnimation
    }

    fun onRainEvent(e: ActionQueue.Action) {
        if ((e.getName() == "rain")) {
            // Drops only animation actions, keeping the collect, turn, route and home steps
            // queued.
            stateMachine.removeMatching { isAnimationAction(it) }
        }
    }

    override fun onInit() {
        super.onInit()
        actionQueue.removeListener(this)
        // Clears any firewood left on the head from an earlier run.
        head().detachItem("firewood")
    }

    override fun onDeactivate() {
        super.onDeactivate()
        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
    }

    override fun buildScene() {
        var position = pathGrid.getNode(2).getPosition()
        body.setWorldX(position.getCoords()[0])
        // Starts 2 units deeper than node 2 and hidden until it leaves home.
        body.setWorldZ(position.getCoords()[1] + 2.0f)
        body.setVisible(false)
        // With flag 1 the actor appears directly at node 35 instead of walking out of home.
        if (hasFlag(1)) {
            spawnWithOffset(35)
        } else {
            exitHome()
            if (this.mood.isHappy() && !head().hasAttachedSide) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(RouteToNodeTask(35))
        }
        enqueueCommand(AnimationAction(this.animNames[0]))
        val random = Random(Clock.now())
        // Energy times 18, but at least 8 rounds; energy 0.25 gives 4, raised to 8, and energy 1
        // gives 18.
        var loops = (this.mood.getEnergy() * 18).toInt().coerceAtLeast(8)
        for (i in 0 until loops) {
            // Values 0 and 1 are failed chops (40%); 2 to 4 are clean chops (60%).
            when (random.nextInt(0, 5) ) {
                0 -> {
                    enqueueCommand(ChopSoundAnimation("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                }
                1 -> {
                    enqueueCommand(ChopSoundAnimation("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                }
                else -> {
                    enqueueCommand(ChopSoundAnimation("woodcutter/choop_wood", "chop.ogg"))
                    // Level 1 always pauses after a clean chop; level 2 pauses a third of the
                    // time.
                    if ((this.mood.getLevel() == 1) || ((this.mood.getLevel() == 2) && (random.nextFloat() < 0.33f))) {
                        enqueueCommand(AnimationAction("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // Lower energy means more sweat breaks: energy 0.75 gives sqrt(0.25)*0.5 = 0.25, and
            // energy 1 gives 0.
            val chance = kotlin.math.sqrt((1.0f - this.mood.getEnergy()).toDouble()).toFloat() * 0.5f
            if (random.nextFloat() < chance) {
                enqueueCommand(AnimationAction(this.animNames[2]))
            }
        }
        enqueueCommand(AnimationAction(this.animNames[1]))
        enqueueCommand(FirewoodCollectAction())
        enqueueCommand(TurnState(2))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
        // Registered after all commands are queued, so rain can strip them.
        actionQueue.addListener("rain", this)
    }

    override fun onEvent(eventArgs: Any?) {
        this.onRainEvent(eventArgs as ActionQueue.Action)
    }

    override fun prepare() {
        super.prepare()
        val firewood = Actor(landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFolder("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.setScale(1.0f)
        // Adds the firewood to the world container only if the world model is not disposed by the
        // time loading ends.
        firewood.setOnLoaded { _ ->
            val model = worldModel
            if (!model.isDisposed) {
                model.container.addChild(firewood)
            }
        }
    }

    override fun resolveWalkAnim(walkAnim: String, useRotation: Boolean): String? {
        // The finish and collect clips map to the fixed rotation/0 pose.
        return if ((walkAnim == animNames[1]) || (walkAnim == "woodcutter/choop_wood_collect")) {
            "rotation/0"
        } else {
            super.resolveWalkAnim(walkAnim, useRotation)
        }
    }

    inner class ChopSoundAnimation(private val animName: String, private val soundName: String) : AnimationAction(animName) {
        override fun start() {
            // Plays the clip directly on track 0 and attaches the sound listener to that entry.
            val track = this@WoodcutterScene.trackManager.play(0, animName, false)
            if (track != null) {
                track.setListener { state, type, _, eventName ->
                    playChopSound(state, type, eventName)
                }
            }
        }

        private fun playChopSound(state: SpineAnimationState, type: Int, eventName: String) {
            // Sound plays only for the "snd" event, and only when the listener's type argument is
            // 5.
            if ((type == 5) && (eventName == "snd")) {
                val player = this@WoodcutterScene.soundPlayer.loadSound(soundName)
                this@WoodcutterScene.soundPlayer.applyPanAndVolume(player)
            }
        }
    }

    inner class FirewoodCollectAction() : ActionTask() {
        override fun identifier(): String {
            return "collect"
        }

        override fun update(dt: Float) {
            val scene = this@WoodcutterScene
            // The effect callback goes to runAt with 0 as its first argument.
            runAt(0, dt) {
                showFirewoodEffect(scene)
            }
        }

        override fun start() {
            trackManager.play(0, "woodcutter/choop_wood_collect", false)
        }

        private fun showFirewoodEffect(scene: WoodcutterScene) {
            // Attaches the firewood to hand 0 at offset (-10, -91).
            scene.head().attachItemToHand(0, 2, "firewood", null, 0.0f, 1.0f, Vector2(0.0f), Vector2(-10.0f, -91.0f), 0.5f)
        }
    }

    inner class SlotTintingAnimator(script: ActorScript) : SpineAnimator(script) {
        override fun playEntry(track: Int, anim: SpineAnimationData): SpineTrackEntry? {
            val result = super.playEntry(track, anim)
            // Alpha 1 only for the actor's prefix + "/0" clip; any other clip gets -1.
            val alpha: Float = if (anim.name == this@WoodcutterScene.getActor().getAnimationPrefix() + "/0") 1.0f else -1.0f
            for (slotName in GrandpaBaseScene.slotNames()) {
                this@WoodcutterScene.spine.setSlotColorTransform(slotName, ColorMath.alphaTransform(alpha))
            }
            return result
        }
    }

}
