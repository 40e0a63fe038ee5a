// Stand-in for the engine's composite task (rs.core.task): starts its children together and finishes when the last
// of them has finished (failing with the first child error); cancelling it cancels the children.
package rs.core.task

open class CompositeTask : Task() {
    private val children = ArrayList<Task>()

    fun add(task: Task) {
        if (isFinished) return
        children.add(task)
        task.onFinishSignal.addOnce { _: TaskEvent -> onChildFinish() }
        if (isRunning) task.start()
    }

    override fun doStart() {
        for (child in children.toList()) child.start()
        onChildFinish()
    }

    private fun onChildFinish() {
        if (!isRunning || children.any { !it.isFinished }) return
        val error = children.firstNotNullOfOrNull { it.error }
        if (error != null) fail(error) else finish()
    }

    override fun doCancel() {
        for (child in children.toList()) child.cancel()
    }
}
