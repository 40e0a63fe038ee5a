// Stand-in for the engine's directory handle (rs.core.file): names a folder by its path; nothing is read.
package rs.core.file

class Directory(private val path: String) {
    fun getPath(): String = path
}
