// Stand-in for the host's debug log (w5.DebugLog): lines go to standard output.
package w5

object DebugLog {
    var enabled = false

    fun log(s: String) {
        println("D: $s")
    }

    fun warn(s: String) {
        println("W: $s")
    }

    fun logFormat(tag: String, format: String, vararg args: Any?) {
        log(tag + ": " + String.format(format, *args))
    }
}
