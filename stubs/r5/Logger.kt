// Stand-in for the host's crash logger (r5.Logger): keeps the tags and the exceptions recorded, nothing is sent.
package r5

class Logger {
    val tags = HashMap<String, String?>()
    val exceptions = ArrayList<Throwable>()

    fun setTag(key: String, value: String?) {
        tags[key] = value
    }

    fun recordException(e: Throwable) {
        exceptions.add(e)
    }

    companion object {
        var instance = Logger()
    }
}
