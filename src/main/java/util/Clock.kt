package util

object Clock {
    fun now(): Long = System.currentTimeMillis()
}
