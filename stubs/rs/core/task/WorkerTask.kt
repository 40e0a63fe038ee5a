// Stand-in for the engine's worker task (rs.core.task): the engine runs doRun() on a worker thread;
// this stand-in runs it when the task is started, then finishes the task.
package rs.core.task

abstract class WorkerTask(val time: Long) : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        doRun()
        finish()
    }
}
