package level

import app.landscape.script.NavTarget

/**
 * One walkable depth band of the village: its z, its walk range along x, the nav targets on it,
 * and its neighbour bands behind (next) and in front (previous) with the clip that changes band.
 */
class LevelData(
    val type: LevelType,
    private val z: Float,
    private val range: Range,
    private val targets: List<NavTarget> = emptyList()
) {
    enum class LevelType {
        UNDEF, ROAD, BENCH, BACKYARD, TREE;

        /** Direction 3 leads to the band behind, 4 to the band in front; 1 and 2 stay on this band. */
        fun forDirection(direction: Int): LevelType = when (direction) {
            // Entries run front to back. UNDEF and the last band, TREE, have nothing behind them
            // and stay. ROAD leads to BENCH.
            3 -> if (this == UNDEF || ordinal == entries.size - 1) this else entries[ordinal + 1]
            // UNDEF and ROAD have nothing in front and stay; BENCH leads to ROAD.
            4 -> if (ordinal <= ROAD.ordinal) this else entries[ordinal - 1]
            else -> this
        }
    }

    class Range(private val min: Float, private val max: Float) {
        fun min(): Float = min
        fun max(): Float = max
    }

    /** The clip that carries an actor to a neighbour band; zScale tells whether it plays flipped. */
    class TurnInfo(private val animName: String, private val flip: Boolean) {
        fun animName(): String = animName
        /**
         * Returns the flip flag.
         */
        fun zScale(): Boolean = flip
    }

    var previous: LevelData? = null
    var previousTurn: TurnInfo? = null
    var next: LevelData? = null
    var nextTurn: TurnInfo? = null

    val state: LevelType get() = type
    val worldZ: Float get() = z

    fun getZ(): Float = z
    fun zPosition(): Float = z
    fun walkRange(): Range = range
    fun navTargets(): Iterable<NavTarget> = targets

    /** The x where a walk in [direction] (2 = to the right) leaves this band. */
    fun edgeFor(direction: Int): Float = if (direction == 2) range.max() else range.min()

    /** The x where an actor facing [direction] enters this band: the edge behind it. */
    fun startX(direction: Int): Float = if (direction == 2) range.min() else range.max()

    /**
     * Throws IllegalStateException on the front band, which has no previous.
     */
    fun previousLevel(): LevelData = checkNotNull(previous) { "no level in front of $type" }
    fun previousTurnRange(): TurnInfo? = previousTurn
    /**
     * Throws IllegalStateException on the back band, which has no next.
     */
    fun nextLevel(): LevelData = checkNotNull(next) { "no level behind $type" }
    fun turnRange(): TurnInfo? = nextTurn
}
