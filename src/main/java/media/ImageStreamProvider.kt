package media

import java.io.InputStream

/** Opens the stream of a picked image; the caller of PreparePhotoTask hands it in. */
fun interface ImageStreamProvider {
    /**
     * The result may be null, so callers must check it before reading.
     */
    fun openStream(): InputStream?
}
