// Stand-in for the host's landscape info (yo.lib.mp.model.landscape): the landscape's manifest (the actions it
// offers), its boolean flags (debug switches such as "show_nav_graph") and its stored timestamps.
package yo.lib.mp.model.landscape

class LandscapeInfo {
    class Actions(val ids: List<String>)

    class Manifest {
        var actions: Actions? = null
    }

    /** Where the user lives: WEST for the Americas, set by the host from its location. */
    enum class Region { EAST, WEST }

    val manifest = Manifest()
    var region = Region.EAST
    private val flags = HashMap<String, Boolean>()
    private val timestamps = HashMap<String, Long>()

    /** False when the flag was never set. */
    fun getBoolean(key: String): Boolean = flags[key] ?: false

    fun setBoolean(key: String, value: Boolean) {
        flags[key] = value
    }

    /** 0 when none is stored. */
    fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

    /** Stores the current time (ms since the epoch, GMT) under [key]. */
    fun setGmtTimestamp(key: String) {
        timestamps[key] = System.currentTimeMillis()
    }

    fun resetTimestamp(key: String) {
        timestamps.remove(key)
    }
}
