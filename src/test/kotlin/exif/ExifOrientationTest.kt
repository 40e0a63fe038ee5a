/*
 * Writes an 8x8 JPEG to a temp file and checks that ExifOrientation.readRotation returns 0 with no
 * orientation tag. It then rewrites the tag in place through ExifInterface for the values 1, 3, 6
 * and 8 and expects 0, 180, 90 and 270 degrees.
 */
package exif

import android.graphics.Bitmap
import android.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExifOrientationTest {
    @Test
    fun orientationTagGivesDegrees() {
        val file = File.createTempFile("exif", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        assertEquals(0, file.inputStream().use { ExifOrientation.readRotation(it) })
        for ((tag, degrees) in listOf(1 to 0, 3 to 180, 6 to 90, 8 to 270)) {
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$tag"); saveAttributes() }
            assertEquals(degrees, file.inputStream().use { ExifOrientation.readRotation(it) })
        }
        file.delete()
    }
}
