// Stand-in for the engine's await task (rs.core.task): finishes when the awaited task has finished, starting it
// if nobody has; it fails with the awaited task's error.
package rs.core.task

class AwaitTask(private val target: Task) : Task() {
    override fun doStart() {
        if (target.isFinished) return done()
        target.onFinishSignal.addOnce { _: TaskEvent -> done() }
        target.start()
    }

    private fun done() {
        val e = target.error
        if (e != null) fail(e) else finish()
    }
}
