/*
 * Runs a scene in which the character walks out to one of two dig sites, digs with a shovel and
 * then finishes in one of several ways. Every step is a command enqueued on the base scene's
 * queue. onActivate picks the site and queues the walk there. initAnimations queues the next batch
 * of tasks, choosing it from the variant, the rain flag, the elapsed time and whether track 0 is
 * playing the dig loop. The inner ActionTask classes play clips on track 0. DigsTask differs: it
 * ends by setting IdleCommand once enough horizontal distance is covered. Fields such as digPoint,
 * targetPoint, raining and fading link these tasks, and a rain event from the action queue sets
 * raining so the digging winds down.
 */
package app.grandpa

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.MoveSegment
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.animal.task.WaitCommand
import app.event.ActionQueue
import geom.Vector2
import app.landscape.head.HomeHumanScript
import app.mood.Mood
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaDigging(
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0
) : GrandpaBaseScene("grandpa_digging", actor, flags), ActionQueue.EventListener {

    /**
     * Stays null until prepare loads the hole skeleton, so every use goes through a safe call;
     * dispose releases it.
     */
    private var holeActor: Actor? = null
    private val holeSpine: SpineObject?
        get() = holeActor?.spineObject

    /**
     * Tasks refer to clips by index, so reordering this array changes what each PlayActionTask(n)
     * and finish handler plays; for example PlayActionTask(16) in the long intro plays
     * mini_scene/forgot_something.
     */
    private val animNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    /**
     * Clips for the hole actor; index 2 is also the clip the hole skeleton is loaded with in
     * prepare.
     */
    private val extraAnimNames = arrayOf(
        "dig_hole",
        "idle",
        "oil_jet"
    )

    /**
     * Fixed at 0 or 1 for the scene's whole life. Variant 0 repeats dig rounds and sometimes finds
     * treasure; variant 1 digs one short line, then a deep hole, and leaves.
     */
    private val variant = random.nextInt(2)
    /**
     * Starts at the chosen site and is reset to the current position whenever a DigsTask starts;
     * digs measures distance from it.
     */
    private var digPoint: Vector2 = Vector2(0f, 0f)
    /**
     * Line start recorded by BeginLineTask; initAnimations compares the current x with it to
     * decide when to turn around.
     */
    private var targetPoint: Vector2 = Vector2(0f, 0f)
    /**
     * Path grid node picked in onActivate, either 36 or 20; used for the routes out and the
     * MoveAction back.
     */
    private var digSite = 0
    /**
     * These flags make the show/hide setters idempotent, so repeated calls do not attach or detach
     * twice.
     */
    private var shovelShown = false
    private var altShovelShown = false
    private var chestShown = false
    /**
     * Set by the rain event and never cleared in this class.
     */
    private var raining = false
    /**
     * Turned on by DigDeepTask; while true, onUpdate keeps lowering the hole overlay's alpha.
     */
    private var fading = false

    init {
        head.setKeepHead(true)
        // Routes the actor's speed queries to trackSpeedScale, so during the dig loop the speed
        // depends on where the clip is in its cycle.
        this.spineActor.setSpeedProvider { name, fraction -> this.trackSpeedScale(name, fraction) }
    }

    // The dig loop only moves the character during the pushing part of the animation
    private fun trackSpeedScale(name: String, fraction: Float): Float {
        // Throws IllegalStateException if nothing is playing on track 0.
        val track = checkNotNull(spine.state.getCurrent(0))
        // Normalised position within the current loop of track 0. For example, trackTime 2.5 s
        // over a 1 s duration gives loopPos = 0.5; the modulo keeps this right across repeats.
        val loopPos = (track.trackTime / track.trackDuration) % 1.0f
        if (name == animNames[0]) {
            // The window runs from 56/94 ≈ 0.596 to 80/94 ≈ 0.851, both ends included. At loopPos
            // 0.7 the speed is speedFactor × 0.4; at 0.3 it is 0, so the character stands still.
            if (56f / 94f <= loopPos && loopPos <= 80f / 94f) {
                return spineActor.speedFactor * 0.4f
            }
            return 0f
        }
        // Any other animation yields NaN, not 0, so it can be told apart from the dig loop's still
        // phase.
        return Float.NaN
    }

    companion object {
        /**
         * Once elapsedSeconds passes this, the running DigsTask ends on its next update and the
         * next initAnimations queues the way home.
         */
        private const val MAX_DIGGING_TIME_SECONDS = 180f
    }

    /**
     * Long intro: leave home, maybe stretch, walk toward node 3 or 34 depending on the site, play
     * forgot_something, go back via node 2 and re-enter home. onActivate then queues the normal
     * trip, so the character sets out twice.
     */
    private fun queueIntroTasks(digSite: Int) {
        enqueueCommand(HomeHumanScript.HomeOutState())
        // Stretching needs a happy mood and no attached side item; onActivate uses the same check.
        if (mood.isHappy() && !head.hasAttachedSide()) {
            enqueueCommand(StretchAction())
        }
        if (digSite == 20) {
            enqueueCommand(RouteToNodeTask(3))
        }
        else {
            enqueueCommand(RouteToNodeTask(34))
        }

        enqueueCommand(MoveSegment())
        enqueueCommand(PlayActionTask(16))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeHumanScript.HomeInState())
        enqueueCommand(WaitCommand(1000))
    }

    private fun attachListener(entry: SpineTrackEntry?) {
        // A null entry gets no listener, so its sound events are not played.
        entry?.setListener { st, code, e, eventName -> this.onSpineEvent(st, code, e, eventName) }
    }

    // Animation events named "snd_<id>" play the matching sound
    private fun onSpineEvent(state: SpineAnimationState, code: Int, entry: SpineTrackEntry, eventName: String) {
        // Only callback code 5 is handled. An event named "snd_dig" would play "dig.ogg".
        if (code == 5) {
            if (eventName.startsWith("snd_")) {
                val soundId = eventName.substring(4)
                soundPlayer.playSoundEffect(soundId + ".ogg")
            }
        }
    }

    /**
     * Like setShovelShown but attaches to hand 1; DigDeepTask mode 3 shows both shovels together.
     */
    private fun setAltShovelShown(shown: Boolean) {
        if (shown == altShovelShown) return
        altShovelShown = shown
        if (shown) {
            val offset = Vector2(-65f, 55f).times(-130f)
            head.attachItemToHand(1, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
        }
        else {
            head.detachItem("shovel")
        }
    }

    private fun setShovelShown(shown: Boolean) {
        if (shown == shovelShown) return
        shovelShown = shown
        if (shown) {
            val offset = Vector2(-65f, 55f).times(-130f)
            head.attachItemToHand(0, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
        }
        else {
            head.detachItem("shovel")
        }
    }

    private fun setChestShown(shown: Boolean) {
        if (shown == chestShown) return
        chestShown = shown
        if (shown) {
            // Shown by TreasureTask or DigDeepTask mode 2; the chest goes in slot 2 of hand 0,
            // offset 10 on y.
            head.attachItemToHand(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        }
        else {
            head.detachItem("chest")
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving hole_shovel always switches instantly.
        if (cur == animNames[13]) {
            return 0f
        }
        // Entering dig_start2, dig_finish2, throw_out_shovel or throw_out_treasure cuts with no
        // blend; other pairs use the base duration.
        if (listOf(animNames[1], animNames[3], animNames[8], animNames[9])
                .contains(next)
        ) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun dispose() {
        // Releases the hole actor and both hand items and stops rain callbacks before the base
        // scene is disposed.
        holeActor?.dispose()
        head.detachItem("chest")
        head.detachItem("shovel")
        actionQueue.removeListener(this)
        super.dispose()
    }

    override fun initAnimations() {
        // True only when track 0 is on the dig loop, which marks a batch that follows a DigsTask
        // rather than the first batch.
        val isDigging = listOf(animNames[0])
            .contains(spineActor.trackAnimationNames[0])
        // Exit path for rain or the time cap: play dig_finish2, show the shovel, return to the
        // site node, route to node 2, go home and finish.
        if (raining || elapsedSeconds > MAX_DIGGING_TIME_SECONDS) {
            enqueueCommand(PlayActionTask(3))
            enqueueCommand(ShowSpadeTask(true))
            enqueueCommand(MoveAction(digSite, MoveAction.MoveType.MOVE))
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
        }
        else if (variant == 0) {
            if (isDigging) {
                // One chance in five of finding treasure on each round.
                if (random.nextInt(5) == 0) {
                    enqueueCommand(TreasureTask())
                    enqueueCommand(MoveAction(digSite, MoveAction.MoveType.MOVE))
                    enqueueCommand(RouteToNodeTask(2))
                    enqueueCommand(NoOpAction())
                    enqueueCommand(HomeHumanScript.HomeInState())
                    enqueueCommand(FinishAction())
                }
                else {
                    // The chance of a sweat pause is sqrt(1 − patience); for example patience 0.75
                    // gives sqrt(0.25) = 0.5, a 50% chance.
                    val digDeep = sqrt((1f - mood.patience).toDouble()).toFloat() > random.nextFloat()
                    val x = targetPoint.toArray().get(0)
                    // dx is measured from the line start. Past 125 units on the positive side the
                    // character takes TurnState(1), and past 125 on the negative side
                    // TurnState(2); either way a new line starts.
                    val dx = character.worldX - x
                    if (dx > 0 && abs(dx) > 125f) {
                        if (digDeep) {
                            enqueueCommand(PlayActionTask(5))
                        }
                        enqueueCommand(HomeHumanScript.TurnState(1))
                        enqueueCommand(BeginLineTask())
                        enqueueCommand(DigsTask(10))
                    }
                    else if (dx < 0 && abs(dx) > 125f) {
                        if (digDeep) {
                            enqueueCommand(PlayActionTask(5))
                        }
                        enqueueCommand(HomeHumanScript.TurnState(2))
                        enqueueCommand(BeginLineTask())
                        enqueueCommand(DigsTask(10))
                    }
                    else if (digDeep) {
                        enqueueCommand(DigsTask(75))
                        enqueueCommand(PlayActionTask(5))
                        enqueueCommand(DigsTask(65))
                    }
                    else {
                        enqueueCommand(DigsTask(140))
                    }
                }
            }
            else {
                // First batch after arriving: hide the hand shovel, play dig_start2, record the
                // line start and dig 10 units.
                enqueueCommand(ShowSpadeTask(false))
                enqueueCommand(PlayActionTask(1))
                enqueueCommand(BeginLineTask())
                enqueueCommand(DigsTask(10))
            }
        }
        else if (variant == 1) {
            // One pass only: start, dig 10 units, run DigDeepTask with a random mode from 0 to 3,
            // then walk back home and finish.
            enqueueCommand(ShowSpadeTask(false))
            enqueueCommand(PlayActionTask(1))
            enqueueCommand(BeginLineTask())
            enqueueCommand(DigsTask(10))
            enqueueCommand(DigDeepTask(random.nextInt(4)))
            enqueueCommand(MoveAction(digSite, MoveAction.MoveType.MOVE))
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
        }
    }

    override fun onActivate() {
        var offset = Vector2(0f)
        val digSites = listOf(36, 20)
        digSite = digSites.random()
        if (digSite == 20) {
            // Site 20 is shifted by 0.99 of the vector from node 3 to node 20. With node 3 at
            // (0,0) and node 20 at (100,0), the offset is (99,0) and digPoint is (199,0);
            // MoveAction below gets the same offset.
            val delta = pathGrid.getNode(digSite).getPosition()
                .minus(pathGrid.getNode(3).getPosition())
            offset = delta.times(0.99f)
            digPoint = pathGrid.getNode(digSite).getPosition().plus(offset)
        }
        else {
            digPoint = pathGrid.getNode(digSite).getPosition()
        }
        // Flag 1 skips the walk: the character is placed at the dig point at once, facing
        // direction 2 at site 20.
        if (hasFlag(1)) {
            moveTo(digPoint)
            if (digSite == 20) {
                setDirection(2)
            }
        }
        else {
            // One chance in five of the long intro before the normal trip.
            val longIntro = random.nextInt(5) == 0
            if (longIntro) {
                queueIntroTasks(digSite)
            }
            enqueueCommand(ShowSpadeTask(true))
            exitHome()
            if (mood.isHappy() && !head.hasAttachedSide()) {
                enqueueCommand(StretchAction())
            }
            if (digSite == 20) {
                enqueueCommand(RouteToNodeTask(3))
                val moveAction = MoveAction(digSite, MoveAction.MoveType.MOVE_OFFSET)
                moveAction.setOffset(offset)
                enqueueCommand(moveAction)
            }
            else {
                enqueueCommand(RouteToNodeTask(digSite))
            }
            enqueueCommand(MoveSegment())
        }
        super.onActivate()
        actionQueue.addListener("rain", this)
    }

    override fun onUpdate(elapsedMs: Long) {
        super.onUpdate(elapsedMs)
        val overlay = holeSpine
        if (fading && overlay != null) {
            // Alpha drops by elapsedMs / 1000 / 9 on each update, so from 1 it reaches 0 after 9
            // s; a 16 ms step lowers it by about 0.0018. No clamp is applied here.
            overlay.setAlpha(overlay.getAlpha() - elapsedMs / 1000f / (60 * 0.15f))
        }
    }

    override fun onEvent(event: Any?) {
        // Any event that is not an ActionQueue.Action throws ClassCastException at this cast.
        onRainEvent(event as ActionQueue.Action)
    }

    override fun prepare() {
        super.prepare()
        loadSkeleton("chest", "animation", 1.0f)
        loadSkeleton("shovel", "animation", 1.0f)
        // The hole skeleton is scaled to the character, put on layer 1 and loaded with the oil_jet
        // clip.
        val holeActor = loadSkeleton("diging_add", extraAnimNames[2], character.getScale())
        holeActor.setLayer(1)
        this.holeActor = holeActor
    }

    override fun resolveWalkAnim(walkAnim: String, reverse: Boolean): String? {
        // Reversing the dig loop or the sweat clip maps to diging/rotation, and reversing any
        // other scene clip maps to "rotation/0". Non-reversed scene clips map to null; all other
        // names go to the base class.
        return if (walkAnim == animNames[0] || walkAnim == animNames[5]) if (reverse) animNames[4] else null
        else if (walkAnim in animNames) if (reverse) "rotation/0" else null
        else super.resolveWalkAnim(walkAnim, reverse)
    }

    fun onRainEvent(event: ActionQueue.Action) {
        // Switches to run mode; the rain flag then ends the current DigsTask and sends the next
        // initAnimations down the exit path.
        if (event.getName() == "rain") {
            raining = true
            enqueueCommand(SetModeTask("run"))
        }
    }

    /**
     * Plays animNames[index] once on track 0 and advances it through updateTrack on each update.
     */
    inner class PlayActionTask(private val index: Int) : ActionTask() {
        private val label = "action(" + index + ")"

        override fun identifier(): String {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun execute() {
            trackManager.play(0, animNames[index], false)
        }
    }

    private fun showSpade(shown: Boolean) {
        setShovelShown(shown)
        setState(IdleCommand())
    }

    private fun beginLine() {
        targetPoint = worldPosition
        setState(IdleCommand())
    }

    inner class BeginLineTask : ActionTask() {
        private val label = "beginLine"

        override fun identifier(): String {
            return label
        }

        override fun execute() {
            beginLine()
        }
    }

    private fun digs(distance: Int, dt: Float) {
        // Only the sign of direction is used, so digging moves one horizontal step at actor
        // speed. When paceMps is not positive, speed is capped at 6.
        val dir = direction.sign
        val paceMps = spineActor.currentWalkSpeed
        val maxSpeed = if ((paceMps > 0)) swipeTracker.getSpeedFactor() else 6f
        swipeTracker.approach(Vector2(paceMps * dir, 0f), maxSpeed, dt)
        // DigsTask(10) started at x = 500 ends once |x − 500| ≥ 10; it ends earlier on rain or
        // after the time cap.
        val x = digPoint.toArray()[0]
        val dAbsX = abs(character.worldX - x)
        if (raining || elapsedSeconds > MAX_DIGGING_TIME_SECONDS || dAbsX >= distance) {
            setState(IdleCommand())
        }
    }

    inner class DigsTask internal constructor(private val distance: Int) : ActionTask() {
        private val label = "digs($distance)"

        override fun identifier(): String {
            return label
        }

        override fun update(dt: Float) {
            digs(distance, dt)
        }

        override fun execute() {
            // Resetting the start lets each DigsTask measure only its own distance.
            digPoint = worldPosition
            // Loops the dig clip and attaches the listener so its snd_ events play sounds.
            val te = trackManager.play(0, animNames[0], true)
            attachListener(te)
        }
    }

    inner class ShowSpadeTask(private val show: Boolean) : ActionTask() {
        private val label = "showSpade($show)"

        override fun identifier(): String {
            return label
        }

        override fun execute() {
            showSpade(show)
        }
    }

    private fun showChest() {
        setChestShown(true)
    }

    inner class TreasureTask : ActionTask() {
        private val label = "treasure"

        override fun identifier(): String {
            return label
        }

        override fun update(dt: Float) {
            // The lambda passed to updateTrack attaches the chest; DigDeepTask uses the same form
            // to run onDigStart.
            updateTrack(0, dt) {
                showChest()
            }
        }

        override fun execute() {
            trackManager.play(0, animNames[2], false)
        }
    }

    /**
     * Mode picks the ending: 0 climb out, 1 oil jet, 2 treasure, 3 shovel thrown out.
     */
    inner class DigDeepTask(private val mode: Int) : ActionTask() {
        private val label = "digDeep"

        override fun update(dt: Float) {
            // On every update the hole actor stays visible and pinned to the character, 4 units
            // higher on y.
            holeActor?.setVisible(true)
            holeActor?.worldX = character.worldX
            holeActor?.worldY = character.worldY + 4
            holeActor?.worldZ = character.worldZ
            updateTrack(0, dt) { this.onDigStart() }
        }

        private fun onDigStart() {
            // Starts the overlay fade in onUpdate; modes 2 and 3 also put the chest or both
            // shovels in the hands.
            fading = true
            when (mode) {
                0 -> {}
                1 -> {}
                2 -> setChestShown(true)
                3 -> {
                    setShovelShown(true)
                    setAltShovelShown(true)
                }
            }
        }

        override fun identifier(): String {
            return label
        }

        private fun onDigFinishPlain() {
            trackManager.play(0, animNames[10], false)
            setShovelShown(false)
        }

        private fun onDigFinishWithOil() {
            trackManager.play(0, animNames[7], false)
            trackManager.play(0, animNames[15], false, true)
            // Plays oil_jet on the hole skeleton alongside throw_out_oil on the character.
            holeSpine?.setAnimation(0, extraAnimNames[2], false)
            setShovelShown(false)
        }

        private fun onDigFinishWithTreasure() {
            val te = trackManager.play(0, animNames[9], false)
            attachListener(te)
            trackManager.play(0, animNames[12], false, true)
            trackManager.play(0, animNames[14], false, true)
            setShovelShown(false)
        }

        private fun onDigFinishWithShovel() {
            var te = trackManager.play(0, animNames[8], false)
            attachListener(te)
            trackManager.play(0, animNames[11], false, true)
            te = trackManager.play(0, animNames[13], false, true)
            attachListener(te)
        }

        override fun execute() {
            // Plays dig_hole on both the character and the hole skeleton; the zero default mix
            // makes the hole switch without blending. The ending is scheduled on this entry's
            // completion, so a null entry gets no ending.
            val te = trackManager.play(0, animNames[6], false)
            attachListener(te)
            holeActor?.setDirection(character.direction)
            holeSpine?.setDefaultMix(0f)
            holeSpine?.setAnimation(0, extraAnimNames[0], false)
            when (mode) {
                0 -> if (te != null) {
                    te.runOnComplete { this.onDigFinishPlain() }
                }

                1 -> if (te != null) {
                    te.runOnComplete { this.onDigFinishWithOil() }
                }

                2 -> if (te != null) {
                    te.runOnComplete { this.onDigFinishWithTreasure() }
                }

                3 -> if (te != null) {
                    te.runOnComplete { this.onDigFinishWithShovel() }
                }
            }
        }
    }

}
