// Stand-in for the engine's ticker (time.Timeline): the host advances it; all script time comes from it.
package time

class Timeline {
    private val tickers = ArrayList<(Long) -> Unit>()

    /** Milliseconds of ticker time since the timeline was made. */
    var time: Long = 0
        private set

    fun add(ticker: (Long) -> Unit) {
        tickers.add(ticker)
    }

    fun remove(ticker: (Long) -> Unit) {
        tickers.remove(ticker)
    }

    /** Moves time on by [deltaMs] and ticks everything that listens, in the order it was added. */
    fun advance(deltaMs: Long) {
        time += deltaMs
        for (ticker in tickers.toList()) {
            if (ticker in tickers) ticker(deltaMs)
        }
    }

    companion object {
        /** The engine's main ticker: the stage's ticker, and the time of delay tasks. The host advances it. */
        @JvmStatic
        val main = Timeline()
    }
}
