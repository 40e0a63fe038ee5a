package util

import threading.ThreadController

object Clock {
    /** Where the time comes from; a host that runs on simulated time points it at its ticker. */
    var source: () -> Long = { System.currentTimeMillis() }

    /**
     * Reads source on every call, so a replaced source takes effect at once.
     */
    fun now(): Long = source()

    /** The controller of the calling thread, or null off the engine's threads. */
    fun currentThread(): ThreadController? = ThreadController.main
    fun getThreadController(): ThreadController = ThreadController.main
}
