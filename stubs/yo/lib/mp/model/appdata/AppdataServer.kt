// Stand-in for the host's app-data server (yo.lib.mp.model.appdata): the base URL of downloadable packs.
// The address is a reserved, unresolvable one: nothing is fetched.
package yo.lib.mp.model.appdata

object AppdataServer {
    const val SERVER_URL = "https://appdata.invalid"
}
