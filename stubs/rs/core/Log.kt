// Stand-in for the engine's log helpers (rs.core): lines go to standard output, errors to standard error.
package rs.core

fun p(tag: String, message: String) {
    println("$tag: $message")
}

fun severe(e: Throwable) {
    System.err.println("SEVERE: $e")
}
