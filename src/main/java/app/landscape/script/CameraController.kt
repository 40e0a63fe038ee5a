package app.landscape.script

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Keeps the region the village is viewed from (east or west), which picks the characters'
 * clothes; it is read from the landscape info when the landscape starts.
 */
class CameraController(private val landscape: VillageLandscape) {
    enum class Region { EAST, WEST }

    var region = Region.EAST
        private set

    fun start() {
        // Any region other than WEST counts as EAST.
        region = if (landscape.getInfo().region == LandscapeInfo.Region.WEST) Region.WEST else Region.EAST
    }

    fun dispose() {
        // Back to the default, so a restarted controller starts as EAST until start reads the
        // info.
        region = Region.EAST
    }
}
