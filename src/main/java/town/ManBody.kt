/*
 * Tracks a man's pose, "stand" at first and "bike" after setBikePose.
 */
package town

class ManBody {
    var pose = "stand"
        private set

    fun setBikePose() {
        pose = "bike"
    }
}
