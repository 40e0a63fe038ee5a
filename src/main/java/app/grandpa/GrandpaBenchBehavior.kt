/*
 * Runs grandpa's bench scene. He walks or spawns to the bench seat, sits down, and then does one
 * of four activities chosen by variant: 0 idles or dozes, 1 plays guitar, 2 plays balalaika and 3
 * reads. startScene queues the approach, sit and start steps and subscribes to queue events.
 * initAnimations queues either another batch of activity steps or, after rain or once the time
 * limit has passed, the finish, get-up and walk-home steps. The inner task classes play animations
 * on track 0 and share the outer music playback and ready flag, while onEvent, onApproached and
 * onDeactivate react to the world and tear the scene down.
 */
package app.grandpa

import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import util.RandomUtil
import app.event.ActionQueue
import geom.Vector2
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import app.landscape.script.ActorScript
import app.landscape.script.CharacterType
import app.mood.Mood
import sound.SoundPlayback
import actors.Actor
import actors.SpineAnimationData
import animation.AnimationNameSeries
import dog.DogScript
import rs.lib.mp.gl.actor.SceneActor

/**
 * variant selects the activity in startScene and initAnimations, mood is checked only for the
 * tired stretch, and flags goes to the base scene, where startScene tests it with hasFlag(1).
 */
class GrandpaBenchBehavior(
    actor: Actor,
    private val variant: Int,
    private val mood: Mood,
    flags: Int = 0
) : GrandpaBaseScene("grandpa_bench", actor, flags), ActionQueue.Listener {
    // Cleared when the fear reaction starts, set again once "book_fall" has been sent.
    private var ready: Boolean = true
    /**
     * Set only while it is null, by the first guitar or balalaika loop step, so repeated loop
     * steps share one looping playback; onUpdate re-pans it every frame and the finish steps or
     * onDeactivate stop it.
     */
    private var music: SoundPlayback? = null

    /**
     * Set by the "rain" event and never cleared, so from then on initAnimations always takes the
     * leave branch and isAlone reports false.
     */
    private var raining: Boolean = false
    /**
     * Collects the bench, music, reading, sleep-reaction and dog-petting names in one array; it
     * reads the companion's idleAnims and sleepReactions, which are initialised when the class
     * loads, before any instance exists.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        idleAnims[0],
        idleAnims[1],
        idleAnims[2],
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        sleepReactions[0],
        sleepReactions[1],
        sleepReactions[2],
        sleepReactions[3],
        "bench/pet_dog",
    )

    /**
     * The listed setup runs once per instance: swipes are disabled, grandpa is drawn at 0.65
     * scale, and grandma is registered as a companion of this scene.
     */
    init {
        swipeTracker.setEnabled(false)
        this.actor.setScale(0.65f)
        companions.add(worldModel.getGrandmaActor())
    }

    override fun startScene() {
        setDirection(1)
        // x comes from the bench controller's seat offset for this actor and y is fixed at 65, so
        // both the spawn and the walk end on the same seat point.
        val walkTarget = Vector2(worldModel.getBenchController().getSeatOffset(sceneActor), 65.0f)
        // With flag 1 grandpa appears directly at the seat; otherwise he leaves the house,
        // stretches first when tired and his head has no attached side, and walks there.
        if (this.hasFlag(1)) {
            this.spawnWithOffset(34, walkTarget)
        } else {
            this.exitHome()
            if (this.mood.isTired() && !this.headActor.hasAttachedSide) {
                this.enqueueCommand(StretchAction())
            }
            val move = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            move.setOffset(walkTarget)
            this.enqueueCommand(move)
        }

        // Sit is queued after the approach in both branches, and the variant's start animation
        // after Sit, so the instrument or book only comes out once he is seated; variant 0 has no
        // start step.
        enqueueCommand(Sit())
        when (this.variant) {
            1 -> this.enqueueCommand(PlayAction("guitar/guitar_start"))
            2 -> this.enqueueCommand(PlayAction("balalayika/balalayka_start"))
            3 -> this.enqueueCommand(PlayAction("reading/book_start"))
        }

        this.actionQueue.addListener("rain", this)
        this.actionQueue.addListener("appear", this)
        this.actionQueue.addListener("disappear", this)
        this.actionQueue.addListener("dog_bark", this)
        this.actionQueue.addListener("beware_road", this)
        this.actionQueue.addListener("interaction_request", this)
        // Registers grandma as an approaching actor at distance 100, which later calls
        // onApproached.
        this.addApproach(ActorScript.ApproachData("grandma", null, 100.0f))
        // Announces the scene as a persistent "grandpa_bench" action. onDeactivate removes it again.
        this.actionQueue.push(ActionQueue.Action("grandpa_bench", this, 0, true))
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val playback = this.music
        if (playback != null) {
            // Pan and volume are refreshed every frame, presumably so the music follows grandpa's
            // position on screen.
            this.soundPlayer.applyPanAndVolume(playback)
        }
    }

    override fun onDeactivate() {
        // The music is stopped before super.onDeactivate. The queued actions are removed afterwards, so
        // no "music_play" or "grandpa_bench" entry outlives the scene.
        this.music?.stop()
        super.onDeactivate()
        this.actionQueue.remove("music_play")
        this.actionQueue.remove("grandpa_bench")
        this.actionQueue.removeListener(this)
    }

    override fun canMoveHead(baseAnim: String): Boolean {
        // Sleeping, reading and sleep-reaction poses return false before the base rule is
        // consulted, so the head is never turned by script while one of them is on the track.
        if (blockedAnims.contains(baseAnim)) {
            return false
        } else {
            return super.canMoveHead(baseAnim)
        }
    }

    /**
     * While sitting, the walk animation maps to "rotation/0" only when useRotation is true, and to no
     * animation otherwise.
     */
    override fun resolveWalkAnim(walkAnim: String, useRotation: Boolean): String? {
        return if (walkAnim == "bench/bench_sit") {
            if ((useRotation)) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.resolveWalkAnim(walkAnim, useRotation)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Re-entering bench_sit from itself blends in 0.1, switching to the apple idle cuts with
        // no blend, and every other pair uses the base duration.
        return if (cur == next && cur == "bench/bench_sit") {
            0.1f
        } else if (next == "bench/bench_idle_apple") {
            0.0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    override fun initAnimations() {
        // The balalaika session ends after 30 elapsed seconds and every other variant after 180;
        // for example, at 45 seconds variant 2 leaves while variant 1 keeps playing.
        val time = if (this.variant == 2) 30.0f else 180.0f
        if (this.raining || this.elapsedSeconds > time) {
            when (this.variant) {
                0 -> enqueueCommand(PlayAction("bench/bench_sleep_finish"))
                1 -> enqueueCommand(PlayAction("guitar/guitar_finish"))
                2 -> enqueueCommand(PlayAction("balalayika/balalayka_finish"))
                3 -> enqueueCommand(PlayAction("reading/book_finish"))
            }

            // After the variant's finish animation he gets up, routes to node 2, then runs the
            // no-op, home-in and finish steps in that order.
            enqueueCommand(GetUp())
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
        } else {
            when (this.variant) {
                0 -> {
                    // Odds for variant 0: 0.2 for a sleep sequence, then 0.8 of the remaining 0.8
                    // for a random idle, giving 0.64 idle and 0.16 apple overall.
                    if ((RandomUtil.nextFloat() < 0.2f)) {
                        this.queueSleepSequence()
                    } else {
                        val anim = if ((RandomUtil.nextFloat() < 0.8f)) RandomUtil.of(idleAnims) else "bench/bench_idle_apple"
                        this.enqueueCommand(PlayAction(anim))
                    }
                }
                1 -> {
                    val guitarAnim = if ((RandomUtil.nextFloat() < 0.5)) "guitar/guitar" else "guitar/guitar2"
                    // The loop enqueues before testing i == num, so it runs num + 1 times; if
                    // range returns 3, four PlayActions of the same guitar animation are queued.
                    val num = this.random.range(2, 5)
                    if (num >= 0) {
                        var i = 0
                        while (true) {
                            this.enqueueCommand(PlayAction(guitarAnim))
                            if (i == num) break
                            i++
                        }
                    }
                }
                2 -> {
                    // Same num + 1 pattern as the guitar branch, all with the single balalaika
                    // loop animation.
                    val num = this.random.range(2, 5)
                    if (num >= 0) {
                        var j = 0
                        while (true) {
                            this.enqueueCommand(PlayAction("balalayika/balalayka"))
                            if (j == num) break
                            j++
                        }
                    }
                }
                3 -> {
                    // Each of the num + 1 rounds queues book_idle and a LeafThroughReaction, then
                    // one roll of nextInt(16): 0 adds a fear reaction, 1 or 2 a surprise, 3 or 4
                    // an extra silent leaf-through, and any other value nothing.
                    val num = this.random.range(7, 10)
                    if (num >= 0) {
                        var k = 0
                        while (true) {
                            this.enqueueCommand(PlayAction("reading/book_idle"))
                            this.enqueueCommand(LeafThroughReaction())
                            when (this.random.nextInt(16)) {
                                0 -> this.enqueueCommand(FearReaction())
                                1, 2 -> this.enqueueCommand(SurpriseReaction())
                                3, 4 -> {
                                    this.enqueueCommand(PlayAction("reading/leaf_through"))
                                }
                                else -> {
                                }
                            }
                            if (k == num) break
                            k++
                        }
                    }
                }
            }
        }
    }

    override fun onEvent(e: Any?) {
        // The cast throws for any payload that is not an ActionQueue.Action; the listeners
        // registered in startScene only cover action names.
        val event = e as ActionQueue.Action
        when (event.getName()) {
            "rain" -> {
                this.raining = true
                // Only looping or idle steps are dropped (PlayActions of knownAnims, snores and
                // reading reactions), so queued start and finish animations still play before the
                // scene switches to run mode.
                this.stateMachine.removeMatching { (it is PlayAction && knownAnims.contains(it.actionName)) || it is Snore || it is FearReaction || it is SurpriseReaction }
                // Run mode is queued after the still-remaining start and finish steps; the later
                // initAnimations call then sees raining and queues the leave sequence.
                this.enqueueCommand(SetModeTask("run"))
            }
            "appear" -> {
                val data = checkNotNull(event.getSource())
                if (data.sceneActor.name == "tractor") {
                    this.headActor.lookAt(HeadActor.HeadVariation.TARGET, data.sceneActor)
                }
            }
            "disappear" -> {
                val data = checkNotNull(event.getSource())
                // The head is released only when it is still aimed at this tractor, so leaving
                // does not undo a look at some other target.
                if (data.sceneActor.name == "tractor" && this.headActor.target == data.sceneActor) {
                    this.headActor.lookAt(HeadActor.HeadVariation.RANDOM)
                }
            }
            "dog_bark", "beware_road" -> this.reactToVisitor(checkNotNull(event.getSource()?.sceneActor))
            "interaction_request" -> {
                val requester = checkNotNull(event.getSource())
                if (requester.sceneActor == this.worldModel.getGrandmaActor()) {
                    // Grandma gets response 1 only while she is interactive and grandpa is in
                    // sleep_start or a Snore step; otherwise 0.
                    this.actionQueue.push(ActionQueue.Action("interaction_response", this, if (this.worldModel.getGrandmaActor().isInteractive() && this.isFallingAsleep()) 1 else 0))
                } else if (requester.sceneActor == this.worldModel.getDogActor() && requester is DogScript && requester.getOwner() == CharacterType.GRANDPA) {
                    this.actionQueue.push(ActionQueue.Action("interaction_response", this, if (this.isAlone()) 1 else 0))
                }
            }
        }
    }

    override fun onApproached(data: ActorScript.ApproachData) {
        val approaching = checkNotNull(data.cachedActor)
        // Only grandma's approach triggers the wake-up; the approach data is registered just for
        // her in startScene.
        if (approaching.name == "grandma") {
            this.reactToVisitor(approaching)
        }
    }

    private fun queueSleepSequence() {
        this.enqueueCommand(PlayAction("bench/bench_sleep_start"))
        // Uses the same num + 1 loop, so a range result of 8 gives nine Snore steps between the
        // start and finish animations.
        val num = this.random.range(8, 12)
        if (num >= 0) {
            var i = 0
            while (true) {
                this.enqueueCommand(Snore())
                if (i == num) break
                i++
            }
        }
        this.enqueueCommand(PlayAction("bench/bench_sleep_finish"))
    }

    private fun isFallingAsleep(): Boolean {
        val current = this.stateMachine.current
        // Snore is an AnimationAction rather than a PlayAction, so it needs its own type check;
        // the finish step does not count as falling asleep.
        return if (current is PlayAction && current.actionName == "bench/bench_sleep_start") true else current is Snore
    }

    /**
     * True only for the plain idle variant, before rain, with no active action running.
     */
    private fun isAlone(): Boolean = this.variant == 0 && !this.raining && this.activeAction == null

    // Wakes up from sleep on the bench and looks at whoever disturbed him.
    private fun reactToVisitor(visitor: SceneActor) {
        // Tests only the animation currently on track 0, so he wakes from sleep_start or the sleep
        // loop but not during sleep_finish or when a Snore is merely queued.
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(this.spineActor.getTrackAnimationNames()[0])) {
            this.headActor.lookAt(HeadActor.HeadVariation.TARGET, visitor, 8000)
            // Clearing the state machine drops the remaining snores before the wake sequence is
            // queued: finish sleep, three repeats of the first idle animation, then an
            // IdleCommand.
            this.stateMachine.clear()
            this.enqueueCommand(PlayAction("bench/bench_sleep_finish"))
            this.enqueueCommand(PlayAction(idleAnims[0]))
            this.enqueueCommand(PlayAction(idleAnims[0]))
            this.enqueueCommand(PlayAction(idleAnims[0]))
            this.enqueueCommand(IdleCommand())
        }
    }

    /**
     * Generic one-shot step that plays actionName on track 0 and also drives the music side
     * effects tied to the start, loop and finish names.
     */
    inner class PlayAction constructor(val actionName: String) : ActionTask() {
        private val displayName = "action($actionName)"

        override fun identifier(): String = this.displayName

        override fun update(dt: Float) {
            updateTrack(0, dt)
            // Advances track 0 and the scene timeline together; LeafThroughReaction and
            // SurpriseReaction advance only the track.
            this@GrandpaBenchBehavior.updateTimeline(dt)
        }

        override fun execute() {
            if ((this.actionName == "balalayika/balalayka_start") ||
                (this.actionName == "guitar/guitar_start")
            ) {
                // Start animations push a persistent "music_play" action that stays in the queue
                // until a finish step or onDeactivate removes it.
                this@GrandpaBenchBehavior.actionQueue.push(ActionQueue.Action("music_play", this@GrandpaBenchBehavior, 0, true))
            }

            if ((this@GrandpaBenchBehavior.music == null) &&
                ((this.actionName == "guitar/guitar") || (this.actionName == "guitar/guitar2"))
            ) {
                // The null check means only the first loop step loads the sound; later guitar or
                // balalaika loops reuse the field.
                this@GrandpaBenchBehavior.music = this@GrandpaBenchBehavior.soundPlayer.loadSoundFor("village_guitar_loop.ogg", true)
            } else if ((this@GrandpaBenchBehavior.music == null) && (this.actionName == "balalayika/balalayka")) {
                this@GrandpaBenchBehavior.music = this@GrandpaBenchBehavior.soundPlayer.loadSoundFor("balalaika.ogg", true)
            } else if ((this.actionName == "guitar/guitar_finish") ||
                (this.actionName == "balalayika/balalayka_finish")
            ) {
                this@GrandpaBenchBehavior.actionQueue.remove("music_play")
                this@GrandpaBenchBehavior.music?.stop()
            }

            // The animation is started after the music handling and is always non-looping, so each
            // queued step plays exactly one cycle.
            this@GrandpaBenchBehavior.trackManager.play(0, this.actionName, false)
        }
    }

    /**
     * A single sleep-loop cycle that also triggers the snore sound, loaded anew on every
     * execution.
     */
    inner class Snore : AnimationAction("bench/bench_sleep") {
        private val anim = "bench/bench_sleep"

        override fun identifier(): String = this.anim

        override fun execute() {
            this@GrandpaBenchBehavior.soundPlayer.loadSoundFor("snore.ogg")
            super.execute()
        }
    }

    inner class Sit : ActionTask() {
        private val label = "sit"

        override fun identifier(): String = this.label

        override fun update(dt: Float) {
            updateTrack(0, dt)
            this@GrandpaBenchBehavior.updateTimeline(dt)
        }

        override fun execute() {
            this@GrandpaBenchBehavior.trackManager.play(0, "bench/bench_sit", false)
        }
    }

    inner class GetUp : ActionTask() {
        private val label = "getup"

        override fun identifier(): String = this.label

        override fun update(dt: Float) {
            updateTrack(0, dt)
            this@GrandpaBenchBehavior.updateTimeline(dt)
        }

        override fun execute() {
            // Getting up reuses bench_sit through a SpineAnimationData entry with different flags
            // instead of a separate animation name.
            this@GrandpaBenchBehavior.trackManager.playEntry(0, SpineAnimationData("bench/bench_sit", false, false, true))
        }
    }

    inner class LeafThroughReaction : ActionTask() {
        private val label = "bookLeafThrough"

        override fun identifier(): String = this.label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun execute() {
            // The array holds one name, so this always resolves to leaf_through1.ogg, played 1200
            // after the page-turn animation starts.
            val soundName = RandomUtil.of(arrayOf("leaf_through1"))
            this@GrandpaBenchBehavior.soundPlayer.playSoundDelayedFor(1200L, "$soundName.ogg")
            this@GrandpaBenchBehavior.trackManager.play(0, "reading/leaf_through", false)
        }
    }

    inner class FearReaction constructor() : ActionTask() {
        private val label = "bookFear"

        override fun identifier(): String = this.label

        override fun update(dt: Float) {
            val entry = this@GrandpaBenchBehavior.spineActor.getTrackEntries()[0]
            // The book is dropped at frame 121 of the 30 fps fear animation.
            if (!this@GrandpaBenchBehavior.ready && (entry != null) && (entry.trackTime >= (121 / 30.0f))) {
                this@GrandpaBenchBehavior.ready = true
                this@GrandpaBenchBehavior.actionQueue.push(ActionQueue.Action("book_fall", this@GrandpaBenchBehavior))
            }

            updateTrack(0, dt)
            this@GrandpaBenchBehavior.updateTimeline(dt)
            // Every frame the depth is set one unit above the snapped grid y of grandpa's
            // position, keeping him ordered in front of nearby actors during the reaction.
            this@GrandpaBenchBehavior.sceneActor.setWorldZ(this@GrandpaBenchBehavior.pathGrid.snap(this@GrandpaBenchBehavior.worldPosition).getCoords()[1] + 1.0f)
        }

        override fun execute() {
            this@GrandpaBenchBehavior.ready = false
            this@GrandpaBenchBehavior.trackManager.play(0, "reading/reaction_fear", false)
        }
    }

    inner class SurpriseReaction : ActionTask() {
        private val label = "bookSurprise"

        override fun identifier(): String = this.label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun execute() {
            // Picks one of two voice lines from the "ru/" sound folder each time, then plays the
            // surprise animation.
            val variant = RandomUtil.of(arrayOf("nu_i_nu", "yo_mayo"))
            this@GrandpaBenchBehavior.soundPlayer.loadSoundFor("ru/$variant.ogg")
            this@GrandpaBenchBehavior.trackManager.play(0, "reading/reaction_surprise", false)
        }
    }

    companion object {
        /**
         * Names of the three bench idle animations from AnimationNameSeries.
         */
        private val idleAnims: Array<String> = AnimationNameSeries.generate("bench/idle_", 3, 1)
        /**
         * Four sleep-reaction names, all of which are also listed in blockedAnims.
         */
        private val sleepReactions: Array<String> = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4",
        )
        /**
         * Names whose PlayActions the rain handler drops as interruptible loop or idle steps;
         * start and finish animations are deliberately absent.
         */
        private val knownAnims: Array<String> = arrayOf(
            "bench/bench_sit",
            idleAnims[0],
            idleAnims[1],
            idleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
        )
        /**
         * The sleep, reading and sleep reaction animations, which canMoveHead rejects.
         */
        private val blockedAnims: Array<String> = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            *sleepReactions
        )

        /**
         * Returns the companion's own array rather than a copy, so a caller that writes to it
         * changes blockedAnims' source names for every instance.
         */
        fun getSleepReactions(): Array<String> = sleepReactions
    }
}
