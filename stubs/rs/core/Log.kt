// Stand-in for the engine's log helpers (rs.core): lines go to standard output, errors to standard error.
package rs.core

fun p(tag: String, message: String) {
    println("$tag: $message")
}

fun p(message: String) {
    println(message)
}

fun log(message: String) {
    println(message)
}

fun info(message: String) {
    println("INFO: $message")
}

fun logDebug(message: String) {
    println("DEBUG: $message")
}

fun severe(message: String) {
    System.err.println("SEVERE: $message")
}

fun severe(e: Throwable) {
    System.err.println("SEVERE: $e")
}
