// Stand-in for the host's crash reporter (log.Logger): keeps the parameters and reports it is given and logs them; nothing is sent.
package log

object Logger {
    val params = HashMap<String, Float>()
    val reports = ArrayList<String>()

    fun putParam(key: String, value: Float) {
        params[key] = value
    }

    fun report(message: String) {
        reports.add(message)
        rs.core.severe("report: $message, params=$params")
    }

    fun severe(t: Throwable) {
        reports.add(t.toString())
        rs.core.severe(t)
    }
}
