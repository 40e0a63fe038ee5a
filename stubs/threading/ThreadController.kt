// Stand-in for the engine's thread controller (threading): the engine thread that runs posted work. Work is kept
// in a queue and runs when it comes due on ticker time: the main controller follows the engine's main ticker.
package threading

import time.Timeline

class ThreadController {
    private class Job(val dueMs: Long, val block: () -> Unit)

    private val jobs = ArrayList<Job>()
    private var timeMs = 0L
    private val owner = Thread.currentThread()

    fun post(block: () -> Unit) {
        postDelayed(block, 0)
    }

    fun postDelayed(block: () -> Unit, delayMs: Long) {
        jobs.add(Job(timeMs + delayMs, block))
    }

    fun schedule(block: () -> Unit, delayMs: Long) {
        postDelayed(block, delayMs)
    }

    /** Fails when called off the thread this controller was made on. */
    fun checkThread() {
        check(Thread.currentThread() === owner) { "called off the engine thread" }
    }

    /** Moves this thread's time on and runs the work that is due, in the order it came due. */
    fun advance(deltaMs: Long) {
        timeMs += deltaMs
        while (true) {
            val job = jobs.filter { it.dueMs <= timeMs }.minByOrNull { it.dueMs } ?: return
            jobs.remove(job)
            job.block()
        }
    }

    companion object {
        /** The engine thread: runs its work as the host advances the main ticker. */
        @JvmStatic
        val main = ThreadController().also { controller -> Timeline.main.add { controller.advance(it) } }
    }
}
