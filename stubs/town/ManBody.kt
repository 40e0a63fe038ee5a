// Stand-in for the engine's town man body (town.ManBody): the pose the man's body is drawn in. Nothing is drawn.
package town

class ManBody {
    var pose = "stand"
        private set

    fun setBikePose() {
        pose = "bike"
    }
}
