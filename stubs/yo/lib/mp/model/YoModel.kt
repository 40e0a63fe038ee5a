// Stand-in for the host app's model (yo.lib.mp.model): the options it keeps, save() counts the saves, no file is
// written; and the app-data repository, which keeps until when each downloaded file is in use.
package yo.lib.mp.model

object YoModel {
    val options = Options()
    val appdataRepo = AppdataRepo()

    class Options {
        var saveCount = 0
            private set

        fun save() {
            saveCount++
        }
    }

    class AppdataRepo {
        /** Path -> time (ms since the epoch) until which the file is kept. */
        val usage = HashMap<String, Long>()

        fun markFileUsage(path: String, ttlMs: Long) {
            usage[path] = System.currentTimeMillis() + ttlMs
        }
    }
}
