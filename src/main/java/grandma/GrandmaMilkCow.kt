/*
 * Runs grandma's cow-milking routine as a queue of tasks. She is either placed beside the cow or
 * walks there, waits until the cow's script reports it is ready, and turns to face it. She then
 * plays start, milk and end clips while a separate bucket skeleton shows its filling and full
 * states. prepare loads the bucket and defers startMilking until the cow is ready. doStart queues
 * the approach and first clip, and initAnimations queues another milk clip or, after rain or
 * enough milking time, the end-and-go-home sequence. The end clip's listener and doFinish both
 * clear milking before pushing cow_finish_milk, so only one of them pushes it for a given milking
 * start.
 */
package grandma

import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveSegment
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.grandma.CowActor
import app.grandma.GrandmaMilkCowActor
import util.MathUtils
import app.event.ActionQueue.Action
import app.event.ActionQueue.EventListener
import kotlin.math.exp
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import actors.Actor

/**
 * Implements EventListener so onEvent receives the rain actions subscribed to in doStart.
 */
class GrandmaMilkCow(actor: Actor, mode: Int) :
    GrandmaScript(
        "grandma_milk_cow", actor, mode),
    EventListener {
    private var milking = false
    private val mainActor get() = spineActor
    private var raining = false
    /**
     * Sum of dt passed to milk-clip updates; once it exceeds 10, initAnimations ends the session.
     * For example, 60 updates of dt 0.2 reach 12.
     */
    private var milkProgress = 0f
    /**
     * Assigned in prepare; reading bucketSpine or calling doFinish before prepare throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bucketActor: Actor
    private var bucketDown = false
    private var bucketUp = false
    /**
     * Indices 0-1 are the start clips, 2-3 the milk clips, 4-5 the end clips, for variant index 1 and
     * 2 respectively; lookups below rely on this order.
     */
    private val milkAnims = arrayOf(
        animationName(1, "start"),
        animationName(2, "start"),
        animationName(1, "milk"),
        animationName(2, "milk"),
        animationName(1, "end"),
        animationName(2, "end")
    )

    /**
     * Only "instant_milk" is checked; any other value, null included, takes the regular start,
     * milk and end path.
     */
    var variant: String? = null
    /**
     * Either 1 or 2, the variant indexes of milkAnims; 2 picks the second milking variant (milk/start2,
     * milk/milk2, milk/end2).
     */
    private val milkVariant = random.nextInt(2) + 1
    /**
     * Read from worldModel on each access, so it follows whatever cow the model currently holds.
     */
    private val cow: CowActor
        get() {
            return worldModel.cowActor
        }
    private val bucketSpine: SpineObject
        get() {
            return bucketActor.spineObject
        }

    /**
     * Passed to loadSkeleton as its init callback: sets a 0.25 default mix between bucket clips
     * and starts on the non-looping empty clip.
     */
    private fun initBucket(bucket: Actor) {
        bucket.spineObject.defaultMix = 0.25f
        bucket.spineObject.setAnimation(0, "empty", false)
    }

    /**
     * Sets milking so that either the end clip's listener or doFinish later pushes the matching
     * cow_finish_milk.
     */
    private fun startMilking(cowActor: Actor) {
        cow.playAction(2)
        milking = true
        actionQueue.push(
            Action("cow_init_milk", this, flags.toInt())
        )
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Cuts into either start clip with no blend; all other transitions keep the base duration.
        if (listOf(milkAnims[0], milkAnims[1]).contains(next)) return 0f
        return super.getTransitionDuration(cur, next)
    }


    /**
     * Index 2 appends "2", so (2, "end") gives milk/end2, while any other index gives the plain
     * name, such as milk/end.
     */
    fun animationName(variantIndex: Int, name: String): String {
        var result = "milk/$name"
        if (variantIndex == 2) {
            result += "2"
        }
        return result
    }

    /**
     * Detaches and disposes the bucket, pushes cow_finish_milk only if the end clip has not,
     * removes the grandma_milking action pushed by TurnToCowAction, and unsubscribes from rain
     * before the base finish runs.
     */
    override fun doFinish() {
        updateBucketDown(false)
        bucketActor.dispose()
        if (milking) {
            milking = false
            actionQueue.push(Action("cow_finish_milk", this))
        }
        actionQueue.remove("grandma_milking")
        actionQueue.removeListener(this)
        super.doFinish()
    }

    override fun initAnimations() {
        // raining is never reset, so after one rain event every later call takes this path: end
        // clip, route back to node 2, then home and finish.
        if (raining || milkProgress > 10) {
            enqueueCommand(AnimationAction("end", milkVariant))
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
            return
        }
        // This variant keeps looping the index-2 milk clip and never uses milkVariant.
        if (variant == "instant_milk") {
            enqueueCommand(AnimationAction("milk", 2))
            return
        }
        enqueueCommand(AnimationAction("milk", milkVariant))
    }

    /**
     * Only "rain" is handled; other action names are ignored.
     */
    fun onMilkEvent(event: Action) {
        when (event.name) {
            "rain" -> {
                raining = true
            }
        }
    }

    override fun doStart() {
        // Reset each start; cowOffset reads cowIndex, so the x offset below follows whichever index
        // is chosen here.
        cowIndex = 25
        cowOffset.values[1] = -1f
        // With flag 1 she is set to direction 2 and spawned at the cow spot. Otherwise she starts
        // hidden at node 2, waits for the cow, then routes to the same spot with exact routing.
        if (hasFlag(1)) {
            setDirection(2)
            if (variant == "instant_milk") {
                cowIndex = 18
                cowOffset.values[1] = 0f
            }
            spawnWithOffset(cowIndex, cowOffset.values[0], cowOffset.values[1])
        } else {
            mainActor.isVisible = false
            enqueueCommand(WaitCowAction())
            setPositionToNode(2)
            enqueueCommand(RouteToNodeTask(cowIndex, Vector2(cowOffset.values[0], cowOffset.values[1]), true).apply {
                exact = true
            })
            enqueueCommand(MoveSegment())
        }
        // Instant milking skips the start clip and puts the bucket up at once. The regular path
        // begins with the bucket down, and the start clip's "on" event lifts it.
        if (variant == "instant_milk") {
            enqueueCommand(WaitCowAction())
            enqueueCommand(TurnToCowAction())
            enqueueCommand(
                AnimationAction("milk", 2)
            )
            updateBucketDown(false)
            updateBucketUp(true)
        } else {
            enqueueCommand(TurnToCowAction())
            enqueueCommand(
                AnimationAction("start", milkVariant)
            )
            updateBucketDown(true)
        }
        // Paired with removeListener in doFinish.
        actionQueue.addListener("rain", this)
        super.doStart()
    }

    override fun onEvent(e: Any?) {
        // A null or non-Action argument makes this cast throw.
        onMilkEvent(e as Action)
    }

    /**
     * cow.whenReady defers startMilking until the cow is ready, so cow_init_milk is not pushed
     * before that point.
     */
    override fun prepare() {
        super.prepare()
        bucketActor = loadSkeleton("bucket", "empty", 1f, ::initBucket)
        cow.whenReady(::startMilking)
    }

    override fun getWalkIdleAnim(walkAnim: String, force: Boolean): String? {
        // For either end clip, the walk idle is rotation/0 when forced and null otherwise.
        if (walkAnim == milkAnims[4] || walkAnim == milkAnims[5]) {
            return if (force) "rotation/0" else null
        }
        return super.getWalkIdleAnim(walkAnim, force)
    }

    /**
     * Null when the cow's script is not a GrandmaMilkCowActor, because of the safe cast.
     */
    private val cowScript: GrandmaMilkCowActor?
        get() {
            return worldModel.cowActor.script as? GrandmaMilkCowActor
        }


    /**
     * check throws IllegalStateException for a non-HeadActor, and the local val shadows the
     * property. Detaching first leaves at most one bucket attachment; the up pose uses attach
     * point "bucket" and a +30 y offset.
     */
    private fun updateBucketUp(up: Boolean) {
        check(actor is HeadActor)
        val actor = actor as HeadActor
        bucketUp = up
        if (up) {
            actor.detachItem("bucket")
            actor.setAttachPoint("bucket", "bucket")
            actor.attachItemToHand(0, 3, "bucket", null, 0f, 1f,
                Vector2(0f, 30f))
        } else {
            actor.detachItem("bucket")
        }
    }

    /**
     * Same detach-then-attach pattern as updateBucketUp, but with hand arguments 0 and 1 and a -30
     * y offset.
     */
    private fun updateBucketDown(down: Boolean) {
        check(actor is HeadActor)
        val actor = actor as HeadActor
        bucketDown = down
        if (down) {
            actor.detachItem("bucket")
            actor.attachItemToHand(0, 1, "bucket", null, 0f, 1f,
                Vector2(0f, -30f))
        } else {
            actor.detachItem("bucket")
        }
    }

    /**
     * Plays the milk/ clip named by animName and variantIndex and drives the bucket from that
     * clip's events; only milk clips add to milkProgress.
     */
    inner class AnimationAction(private val animName: String, private val variantIndex: Int) : ActionTask() {
        override val taskName: String
            get() {
                return "action"
            }

        override fun onUpdate(dt: Float) {
            if (animName == "milk") {
                milkProgress += dt
            }
            // In this block, an end clip turns her the opposite way and shows the bucket full and
            // down, while a start clip begins the bucket's filling clip.
            updateTrack(0, dt) {
                if (animName == "end") {
                    setDirection(MathUtils.oppositeDirection(direction))
                    updateBucketDown(true)
                    bucketSpine.setAnimation(0, "full", false)
                } else if (animName == "start") {
                    val bucketTrackEntry = bucketSpine.setAnimation(0, "filling", false)
                    // Stretches filling to about 10 seconds: a 2 s clip gets timeScale 0.2 and
                    // plays for 2 / 0.2 = 10 s.
                    bucketTrackEntry.timeScale = bucketTrackEntry.trackDuration / 10f
                }
            }
            if (animName == "start") {
                val dx = if (cow.direction == 2) -80f else 80f
                // Eases the actor toward a spot beside the cow.
                val mover = this@GrandmaMilkCow.mainActor
                val worldX = mover.worldX
                val targetX = cow.worldX + dx
                // Each update keeps exp(-dt) of the remaining gap. With dt 0.5 the gap shrinks to
                // about 61%, so 100 px becomes about 61 px. The target is 80 px left of the cow
                // when it faces direction 2, and 80 px right otherwise.
                mover.worldX = targetX + (worldX - targetX) * exp(-dt * 1f)
            }
        }

        override fun onStart() {
            // If play returns null, no listener is installed and the bucket and milking updates
            // below never happen.
            val trackEntry = trackManager.play(0, animationName(variantIndex, animName), false)
            when (animName) {
                "end" -> {
                    if (trackEntry != null) {
                        trackEntry.listener =
                            { _, _, _, name ->
                                if (name == "off") {
                                    updateBucketUp(false)
                                }
                                if (milking) {
                                    milking = false
                                    actionQueue.push(Action("cow_finish_milk", this@GrandmaMilkCow))
                                }

                            }
                    }
                }

                "milk" -> {
                    if (trackEntry != null) {
                        trackEntry.listener =
                            { _, type, _, name ->
                                if (type == 5 && name == "milk") {
                                    // Picks milking_1.ogg to milking_3.ogg at random.
                                    val sampleIndex = random.nextInt(3) + 1
                                    val sound = soundPlayer.loadSound("milking_$sampleIndex.ogg")
                                    soundPlayer.applyPanAndVolume(sound)
                                }
                            }
                    }
                }

                "start" -> {
                    villageLandscape.info.setGmtTimestamp("cow_milking_timestamp")
                    // Clears the down attachment; the clip's "on" event then attaches the bucket
                    // up.
                    updateBucketDown(false)
                    if (trackEntry != null) {
                        trackEntry.listener =
                            { _, _, _, name ->
                                if (name == "on") {
                                    updateBucketUp(true)
                                }
                            }
                    }
                }
            }
        }

    }

    /**
     * Turns her toward the cow if needed; finishing pushes grandma_milking with replace set, which
     * doFinish removes.
     */
    inner class TurnToCowAction : ActionTask() {
        override fun finish() {
            actionQueue.push(Action("grandma_milking", this@GrandmaMilkCow, replace = true))
            super.finish()
        }

        override val taskName: String
            get() {
                return "turnToCow"
            }

        override fun onStart() {
            if (cow.direction != direction) {
                runThen(true, "walk/0") {
                    // The finish is posted to the landscape thread rather than called inside the
                    // runThen callback.
                    landscapeView.thread.post { finish() }
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Polls on each update and finishes only when the cow skeleton is loaded and its script is a
     * GrandmaMilkCowActor that reports isMilkReady; until then it stays in the queue.
     */
    inner class WaitCowAction : ActionTask() {
        override val taskName: String
            get() {
                return "waitCow"
            }

        override fun onStart() {
        }

        override fun onUpdate(dt: Float) {
            val cowScript = cowScript
            if (cow.spineObject.isLoaded && cowScript != null && cowScript.isMilkReady()) {
                finish()
            }
        }
    }

    companion object {
    }

    /**
     * JvmName renames the generated getter so it does not clash with the explicit getCowIndex
     * below; the same applies to cowOffset.
     */
    @get:JvmName("cowIndex_")
    var cowIndex = 25
        private set

    fun getCowIndex(): Int = cowIndex

    fun getCowOffset(): Vector2 = cowOffset
    /**
     * One shared vector: cowOffset rewrites its x value on each read, and doStart writes its y
     * value in place.
     */
    private val cowOffsetValue = Vector2(0f)

    @get:JvmName("cowOffset_")
    val cowOffset: Vector2
        get() {
            // Instant milking with index 18 stands 100 px off; otherwise 150 px. cowOffsetValue is shared
            // and reused, not copied.
            val dx = if (cowIndex == 18) -100f else -150f
            cowOffsetValue.values[0] = dx
            return cowOffsetValue
        }

}
