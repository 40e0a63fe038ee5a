package app.grandpa

import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import state.GrandpaState

/**
 * The plain grandpa scene: he leaves the house (with flag 1 he starts at [node] at once), walks to
 * [node], stretches first when his mood is tired, plays [clips] one after another, walks back to
 * the door and goes in.
 */
open class GrandpaClipScene(
    id: String,
    actor: GrandpaActor,
    flags: Int,
    private val clips: List<String>,
    private val node: Int = 9
) : GrandpaBaseScene(id, actor, flags) {
    /**
     * The first initAnimations plays the clips; the next one sends him home.
     */
    private var played = false

    override fun doStart() {
        super.doStart()
        goOut()
    }

    protected open fun goOut() {
        // Flag 1 places him at the node directly, with no walk from the house.
        if (hasFlag(1u)) {
            spawnWithOffset(node)
        } else {
            exitHome()
            enqueueCommand(RouteToNodeTask(node))
        }
    }

    override fun initAnimations() {
        if (played) {
            // The way home always goes through node 2, whatever node the scene used.
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
            return
        }
        played = true
        // A null mood counts as not tired, so no stretch is queued.
        if (sceneMood?.isTired() == true) enqueueCommand(StretchAction())
        playClips()
    }

    protected open fun playClips() {
        for (clip in clips) enqueueCommand(AnimationAction(clip))
    }
}

/** The idle round: a short stop in the yard. */
class ActionIdle(actor: GrandpaActor) : GrandpaClipScene("grandpa_idle", actor, 0, listOf("mini_scene/scratch_beard"))

/**
 * A reaction of one [kind] (0 and 3 in the first phase, 1 to the chickens, 4 by day, 5 at night),
 * played where grandpa stands: start, active and finish clips.
 */
class ReactionScript(actor: GrandpaActor, private val kind: Int) :
    GrandpaClipScene("grandpa_reaction", actor, 1, emptyList()) {
    /**
     * Replaces the walk to the node: the start clip plays where he stands, and he leaves the house
     * first only when hidden.
     */
    override fun goOut() {
        if (!grandpaActor.isVisible) exitHome()
        enqueueCommand(StartState())
    }

    /**
     * The clip list is empty; the start clip was already queued by goOut. Kind 4 plays
     * "reaction/reaction_4_start", "reaction/reaction_4", then "reaction/reaction_4_finish".
     */
    override fun playClips() {
        enqueueCommand(ActiveState())
        enqueueCommand(FinishState())
    }

    inner class StartState : AnimationAction("reaction/reaction_${kind}_start")
    inner class ActiveState : AnimationAction("reaction/reaction_$kind")
    inner class FinishState : AnimationAction("reaction/reaction_${kind}_finish")
}

/**
 * Plays at node 34 instead of the default 9.
 */
class ChickenScript(actor: GrandpaActor, state: GrandpaState) :
    GrandpaClipScene("grandpa_chicken", actor, 0, listOf("bench/bench_idle_feed_chicken"), 34) {
    init { setMood(state.mood) }
}

/**
 * kind indexes POSES, so only 0..2 are valid; any other value throws when the scene is built.
 */
class PoseScript(actor: GrandpaActor, kind: Int, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_pose", actor, flags, listOf(POSES[kind])) {
    init { setMood(state.mood) }

    companion object {
        private val POSES = arrayOf("mini_scene/it_seemed", "mini_scene/scratch_head", "joy/joy_jump")
    }
}

/**
 * kind indexes GESTURES, so only 0..3 are valid.
 */
class GestureScript(actor: GrandpaActor, kind: Int, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_gesture", actor, flags, listOf(GESTURES[kind])) {
    init { setMood(state.mood) }

    companion object {
        private val GESTURES = arrayOf(
            "pluck_the_mushroom/pluck_the_mushroom", "mini_scene/forgot_something", "mini_scene/pluck_a_flower", "mini_scene/sweat"
        )
    }
}

class PipeScript(actor: GrandpaActor, flags: Int = 0) :
    GrandpaClipScene("grandpa_pipe", actor, flags, listOf("pipe/start", "pipe/smoke", "pipe/finish"))

/**
 * variant 0 carries the bucket; any other value collects wood.
 */
class CarryScript(actor: GrandpaActor, variant: Int, flags: Int = 0) :
    GrandpaClipScene("grandpa_carry", actor, flags, listOf(if (variant == 0) "well/walk_full_bucket" else "woodcutter/choop_wood_collect"))

class WinterChoreScript(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_winter_chore", actor, flags, listOf("diging/dig_start2", "diging/dig", "diging/dig_finish2"))

/**
 * Plays at node 36.
 */
class YardChoreScript(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_yard_chore", actor, flags, listOf("mini_scene/pluck_a_flower", "mini_scene/sweat"), 36)

class RestScript(actor: GrandpaActor, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_rest", actor, flags, listOf("rest/start", "rest/idle", "rest/finish")) {
    init { setMood(state.mood) }
}

class WorkScript(actor: GrandpaActor, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_work", actor, flags, listOf("diging/dig", "mini_scene/sweat"), 36) {
    init { setMood(state.mood) }
}

/**
 * When tired, initAnimations also queues a StretchAction, so he stretches twice in a row.
 */
class StretchScript(actor: GrandpaActor, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_stretch", actor, flags, emptyList()) {
    init { setMood(state.mood) }

    override fun playClips() {
        enqueueCommand(StretchAction())
    }
}

/**
 * Plays at node 3.
 */
class SweepScript(actor: GrandpaActor, state: GrandpaState, flags: Int = 0) :
    GrandpaClipScene("grandpa_sweep", actor, flags, listOf("sweep/start", "sweep/sweep", "sweep/finish"), 3) {
    init { setMood(state.mood) }
}

class WeatherWatchScript(actor: GrandpaActor, state: GrandpaState, flags: Int) :
    GrandpaClipScene("grandpa_weather_watch", actor, flags, listOf("mini_scene/look_in_the_sky")) {
    init { setMood(state.mood) }
}

class LookAroundScript(actor: GrandpaActor, state: GrandpaState, flags: Int) :
    GrandpaClipScene("grandpa_look_around", actor, flags, listOf("head/to_left", "head/to_right")) {
    init { setMood(state.mood) }
}

class WaveScript(actor: GrandpaActor) : GrandpaClipScene("grandpa_wave", actor, 0, listOf("wave/wave"))

/**
 * Plays at node 34.
 */
class SleepScript(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_sleep", actor, flags, listOf("bench/bench_sleep_start", "bench/bench_sleep", "bench/bench_sleep_finish"), 34)

/**
 * Grandpa fetches grandma: he goes out, she rides along on his skeleton while he walks the yard,
 * then she is set down again and [onDone], if given, runs.
 */
class GrandmaVisitScript(actor: GrandpaActor, flags: Int, private val onDone: (() -> Unit)?) :
    GrandpaClipScene("grandpa_grandma_visit", actor, flags, listOf("mini_scene/it_seemed")) {
    /**
     * Grandma is shown before the clip and swapped back after it. onDone runs last.
     */
    override fun playClips() {
        enqueueCallback { grandpaActor.showGrandma() }
        super.playClips()
        enqueueCallback { grandpaActor.swapToGrandma() }
        enqueueCallback { onDone?.invoke() }
    }
}

/** WorldModel's "tree": grandpa shakes the apple tree. */
class TreeScene(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_tree", actor, flags, listOf("tree/shake_start", "tree/shake", "tree/shake_finish"), 5)

/** WorldModel's "thinking". */
class ThinkingScene(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_thinking", actor, flags, listOf("mini_scene/thinkig_like_steve"))

/** WorldModel's "scythe": grandpa mows the grass. */
class ScytheScene(actor: GrandpaActor, flags: Int) :
    GrandpaClipScene("grandpa_mow", actor, flags, listOf("scythe/start", "scythe/mow", "scythe/mow", "scythe/finish"), 36)

/**
 * WorldModel's "artist" and grandma's "mona": grandpa paints at his easel; [variant] 2 is the
 * portrait of grandma posing as the Mona Lisa.
 */
class ArtistScene(actor: GrandpaActor, flags: Int, variant: Int) :
    GrandpaClipScene("grandpa_artist", actor, flags, listOf("artist/start", "artist/paint_$variant", "artist/finish"), 8)
