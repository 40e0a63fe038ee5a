package app.landscape.script

/**
 * Depths of the house front: the door and the wall stand at the house edge.
 */
object NewYearLandscape {
    /** World z of a human standing in the doorway. */
    fun getDoorWorldZ(): Float = VillageLandscape.houseEdgeX

    /** Sorting depth of the door; one more draws in front of it. */
    fun getDoorPseudoZ(): Float = VillageLandscape.houseEdgeX

    /** No actor walks deeper than the house wall. */
    fun getWallLimit(): Float = VillageLandscape.houseEdgeX
}
