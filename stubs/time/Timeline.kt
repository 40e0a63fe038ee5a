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
        for (ticker in tickers.toList()) ticker(deltaMs)
    }
}
