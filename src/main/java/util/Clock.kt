package util

import threading.ThreadController
import threading.currentThreadController

object Clock {
    /** Where the time comes from; a host that runs on simulated time points it at its ticker. */
    var source: () -> Long = { System.currentTimeMillis() }

    fun now(): Long = source()

    fun getTimeMs(): Long = now()
    fun currentTimeMillis(): Long = now()

    /** The controller of the calling thread, or null off the engine's threads. */
    fun currentThread(): ThreadController? = currentThreadController()
    fun getThreadController(): ThreadController = ThreadController.main
}
