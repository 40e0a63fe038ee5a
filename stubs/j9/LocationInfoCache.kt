// Stand-in for the host's location info cache (j9): the infos already downloaded, by location id.
package j9

object LocationInfoCache {
    val infos = HashMap<String, LocationInfo>()

    fun find(id: String?): LocationInfo? = infos[id]

    class LocationInfo(val id: String)
}
