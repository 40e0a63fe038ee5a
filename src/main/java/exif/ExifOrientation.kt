package exif

import android.media.ExifInterface
import java.io.InputStream

object ExifOrientation {
    /** The clockwise rotation in degrees (0, 90, 180 or 270) that the stream's EXIF orientation asks for. */
    fun readRotation(stream: InputStream): Int {
        // A missing tag reads as normal orientation.
        val orientation = ExifInterface(stream)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Mirrored orientations and unknown values fall through to 0, so only a pure rotation is
        // reported.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
