/*
 * Base script for the cat's zone behavior. It gives each cat a random time scale, sets blend times
 * between specific clips, and eases worldZ toward a fade target. When a script ends, the next one
 * is always WalkIdleBehavior. At a zone boundary, createTransition picks a script for that zone:
 * milk bowl or grandma bench on the bench, fishing or tree shake at the tree, and an occasional
 * walk in the backyard.
 */
package app.cat.behavior

import app.village.animal.AnimalLevelBehavior
import app.village.animal.AnimalScript
import kotlin.math.exp
import kotlin.random.Random
import actors.Actor
import time.TimeUtil
import util.MathUtils
import util.Settings
import app.landscape.script.BaseScript
import app.landscape.script.WalkScript
import zone.Zone

abstract class CatBehavior(actor: Actor) : AnimalScript("cat", actor, 0, null) {
    private var fadeTimer = 0.0f
    private var fadeTarget = 0.0f

    init {
        // A time scale in [0.9, 1.1), so several cats don't animate in lockstep.
        this.actor.setTimeScale(Random.nextFloat() * 0.2f + 0.9f)
        spineActor.setAcceleration(2.0f)
    }

    /**
     * Turns blend in 0.1 s and idle transitions in 0.25 to 0.4 s. The two scene endings cut over
     * with no blend at all.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }
        if (cur == "scene/grandma_pet/end") {
            return 0f
        }
        if (cur == "scene/fisher/fishing_busted") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun onAttach() {
        super.onAttach()
        if (Settings.debug || actor.isDebug()) {
            actor.getSpineObject().setAttachment("pivot", "spot_red")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears every post-update listener on the skeleton, so none keeps firing after the script
        // is detached.
        spine.onPostUpdate.removeAll()
    }

    override val actorScale: Float
        get() = Settings.getUiScale()

    /**
     * While fadeTimer is above zero, worldZ closes the gap to fadeTarget by the factor e^(-2·dt)
     * each frame. For dt = 0.1 s the factor is about 0.819, so a gap of 10 shrinks to about 8.19.
     */
    override fun updateFade(deltaMs: Long) {
        super.updateFade(deltaMs)
        val dt = deltaMs * 0.001f
        if (fadeTimer > 0f) {
            fadeTimer -= dt
            target.worldZ = fadeTarget + (target.worldZ - fadeTarget) * exp((-2f * dt).toDouble()).toFloat()
        }
    }

    override fun findNextScript(): AnimalScript? {
        return WalkIdleBehavior(actor)
    }

    /**
     * Checks run in order and the first match wins. On the tree, an active fishing spot beats a
     * shake. A shake needs "tree_shake" to be absent from the queue, a 50% roll and an approaching
     * cat.
     */
    override fun createTransition(): BaseScript? {
        if (level == Zone.Kind.BENCH) {
            return createBenchScript()
        }
        if (level == Zone.Kind.TREE) {
            val fishing = FishingTreeScript(this)
            if (fishing.isActive()) {
                return fishing
            }
            val shake = TreeShakeScript(this)
            if (!actionQueue.contains("tree_shake") && Random.nextFloat() < 0.5f && shake.isApproaching(this)) {
                return shake
            }
        }
        if (level == Zone.Kind.BACKYARD) {
            return createBackyardScript()
        }
        return null
    }

    private fun createBackyardScript(): BaseScript? {
        val walk = WalkScript(this)
        walk.setState(Zone.Kind.BACKYARD)
        // The segment and a side offset of 30 plus the target's screen width are chosen by facing.
        // The walk is taken only if the cat is approaching it and a 20% roll passes.
        walk.setSegmentIndex(if (getDirection() == 1) 11 else 15)
        walk.setOffsetX(MathUtils.directionSign(getDirection()) * (30 + target.screenWidth))
        if (walk.isApproaching(this) && Random.nextFloat() < 0.2f) {
            return walk
        }
        return null
    }

    /**
     * Fresh milk with "milk_bowl" queued gives the bowl, but only if it is active. Next comes the
     * bench, if more than 10 to 99 s (nextInt's upper bound is exclusive) have passed since
     * lastBenchTime. Last, with no fresh milk, the bowl is returned without an isActive check once
     * 30 to 59 s have passed since lastMilkTime.
     */
    private fun createBenchScript(): AnimalLevelBehavior? {
        val homeState = worldModel.getHomeState()
        if (actionQueue.contains("milk_bowl") && homeState.hasFreshMilk()) {
            val milk = MilkBowlScript(this)
            if (milk.isActive()) {
                return milk
            }
        }
        if (actionQueue.contains("grandma_bench") && TimeUtil.currentTimeMs() - worldModel.getCatActor().lastBenchTime > Random.nextInt(10, 100) * 1000L) {
            return GrandmaBenchScript(this)
        }
        return if (actionQueue.contains("milk_bowl") && !homeState.hasFreshMilk() && TimeUtil.currentTimeMs() - worldModel.getCatActor().lastMilkTime > Random.nextInt(30, 60) * 1000L) {
            MilkBowlScript(this)
        } else null
    }
}
