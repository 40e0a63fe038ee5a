package app.animal.task

/** Waits [durationMs] of script time, then finishes. */
class WaitCommand(private val durationMs: Int) : ActionTask() {
    /** true waits until another state replaces this one; false does not wait. */
    constructor(untilReplaced: Boolean) : this(if (untilReplaced) Int.MAX_VALUE else 0)

    private var elapsedMs = 0f

    override fun describe(): String = "wait($durationMs)"

    override fun execute() {
        elapsedMs = 0f
        // Zero or negative durations finish at once. Int.MAX_VALUE ms is about 24.8 days, so in
        // practice that wait lasts until it is replaced.
        if (durationMs <= 0) finish()
    }

    override fun update(delta: Float) {
        // delta is in seconds; elapsed time is kept in milliseconds.
        elapsedMs += delta * 1000f
        if (elapsedMs >= durationMs) finish()
    }
}
