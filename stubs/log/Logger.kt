// Stand-in for the host's crash logger (log.Logger): keeps the tags, parameters, reports and exceptions it is
// given and logs them; nothing is sent.
package log

class Logger {
    val tags = HashMap<String, String?>()
    val params = HashMap<String, Float>()
    val reports = ArrayList<String>()
    val exceptions = ArrayList<Throwable>()

    fun setTag(key: String, value: String?) {
        tags[key] = value
    }

    fun recordException(e: Throwable) {
        exceptions.add(e)
        rs.core.severe(e)
    }

    companion object {
        var instance = Logger()

        fun putParam(key: String, value: Float) {
            instance.params[key] = value
        }

        fun report(message: String) {
            instance.reports.add(message)
            rs.core.severe("report: $message, params=${instance.params}")
        }

        fun severe(t: Throwable) {
            instance.recordException(t)
        }
    }
}
