// Stand-in for the engine's time helpers (time.TimeUtil): the current time (util.Clock), and the hour and the minutes
// of the day of a local time given in milliseconds.
package time

import util.Clock

object TimeUtil {
    private const val MINUTE_MS = 60_000L
    private const val DAY_MS = 24 * 60 * MINUTE_MS

    fun now(): Long = Clock.now()

    fun currentTimeMs(): Long = Clock.now()

    fun getHour(localTime: Long): Int = timeOfDay(localTime) / 60

    /** Minutes since midnight. */
    fun timeOfDay(localTime: Long): Int = (Math.floorMod(localTime, DAY_MS) / MINUTE_MS).toInt()
}
