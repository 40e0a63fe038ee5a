package app.animal.task

/** When enabled, waits for the clip on track 0 to end its current cycle. */
class WaitCycleTask : ActionTask() {
    private var enabled = false
    private var lastTime = 0f

    override fun identifier(): String = "waitCycle($enabled)"

    fun setEnabled(b: Boolean) {
        enabled = b
    }

    override fun onStart() {
        val entry = script.spineActor.trackEntries()[0]
        // Finishes at once when disabled, with no clip on track 0, or with a zero-length clip.
        if (!enabled || entry == null || entry.trackDuration <= 0f) {
            finish()
            return
        }
        // Stores the time within the cycle, not the total track time.
        lastTime = entry.trackTime % entry.trackDuration
    }

    override fun update(delta: Float) {
        val entry = script.spineActor.trackEntries()[0]
        if (entry == null || entry.isComplete) {
            endTask()
            return
        }
        // With a 1 s clip, lastTime 0.95 and t 0.02 means the cycle wrapped.
        val t = entry.trackTime % entry.trackDuration
        // The cycle ended when the time within the clip wrapped around.
        if (t < lastTime) endTask() else lastTime = t
    }
}
