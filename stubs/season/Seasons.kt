// Stand-in for the engine's seasons (season.Seasons): the four seasons a landscape is shown in.
package season

object Seasons {
    enum class Season {
        SPRING, SUMMER, AUTUMN, WINTER;

        /** The season id the landscape model uses ("winter", ...). */
        val id: String get() = name.lowercase()
    }
}
