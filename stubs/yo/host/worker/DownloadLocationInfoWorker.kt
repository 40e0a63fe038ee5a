// Stand-in for the host's background download of a location's info (yo.host.worker): keeps the queued requests, nothing is fetched.
package yo.host.worker

class DownloadLocationInfoWorker {
    companion object {
        val queued = ArrayList<Pair<String, String>>()

        fun enqueue(locationId: String, tag: String) {
            queued.add(locationId to tag)
        }
    }
}
