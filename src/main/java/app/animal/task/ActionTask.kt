package app.animal.task

import app.landscape.script.ActorScript
import kotlin.reflect.KClass

/**
 * One step of a script's command queue. The script attaches it and starts it when it becomes the
 * current state, ticks it every frame, and the step hands over to the next queued one when it
 * finishes (or to the idle state when the queue is empty).
 *
 * Hooks: the label is `name` (default `identifier()`, default `taskName`), shown by `describe()`;
 * the begin is `start()` (default `onStart()`, default `execute()`); each frame `tick()` calls
 * `update()` (default `onUpdate()`); a step ends by `endTask()` (`onEnd()`, then `finish()`).
 */
abstract class ActionTask {
    /**
     * attach() must run before start or tick. Reading an unset lateinit throws.
     */
    lateinit var script: ActorScript
        private set
    val actorScript: ActorScript get() = script
    val owner: ActorScript get() = script

    var isFinished = false
        private set

    /** Seconds since this step started. */
    var elapsed = 0f
        private set
    /**
     * Holds the times already fired, so each runAt time fires only once.
     */
    private val firedAfter = HashSet<Int>()

    open val taskName: String get() = this::class.simpleName ?: "task"

    open fun identifier(): String = taskName

    open val name: String get() = identifier()

    fun attach(script: ActorScript) {
        this.script = script
    }

    open fun describe(): String = name

    /** The kind of state this step counts as (CommandQueue keeps it as the current type). */
    open fun getType(): KClass<*> = ActionTask::class

    open fun start() {
        onStart()
    }

    open fun onStart() {
        execute()
    }

    open fun execute() {
        enter()
    }

    /** The begin of a step that keeps none of the other hooks (the dog's steps). */
    open fun enter() {
    }

    open fun tick(dt: Float) {
        // A finished step gains no time and runs no more updates.
        if (isFinished) return
        elapsed += dt
        update(dt)
    }

    open fun update(delta: Float) {
        onUpdate(delta)
    }

    open fun onUpdate(deltaTime: Float) {
    }

    /**
     * Follows the clip on [track] (GrandpaFishing, GrandpaIceSkating): once it is done, or the
     * track is empty, runs [block] and the end hook, and this step ends.
     */
    fun after(track: Int, dt: Float, block: () -> Unit = {}) {
        val entry = script.spine.state.getCurrent(track)
        // An empty track counts as done, so the step cannot wait forever.
        if (entry == null || entry.isComplete) {
            block()
            onEnd()
            finish()
        }
    }

    open fun onEnd() {
        finish()
    }

    /** Ends the step once its work is done: the end hook, then finish. */
    fun endTask() {
        // A second end call is ignored, so onEnd runs only once.
        if (isFinished) return
        onEnd()
        finish()
    }

    /** Ends this step, after [then], once the clip on [track] is done or the track is empty. */
    fun updateTrack(track: Int, dt: Float, then: () -> Unit = {}) {
        val entry = script.spine.state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            then()
            endTask()
        }
    }

    /** Runs [block] once when this step's time passes [timeMs] (WoodcutterScene); the step ends with its clip on track 0. */
    fun runAt(timeMs: Int, dt: Float, block: () -> Unit) {
        // At elapsed 0.5 s, a 400 ms block fires on that frame and never again.
        if (elapsed * 1000f >= timeMs && firedAfter.add(timeMs)) block()
        updateTrack(0, dt)
    }

    open fun finish() {
        if (isFinished) return
        isFinished = true
        val queue = script.stateMachine
        // Only the current step moves the queue on; a stopped script keeps its state.
        if (!queue.hasCurrent || queue.current !== this || script.isFinished) return
        if (queue.isEmpty) {
            // An empty queue falls back to a fresh idle step, which asks the script for more.
            script.setState(IdleCommand())
        } else {
            queue.startNext()
        }
    }

    override fun toString(): String = describe()
}
