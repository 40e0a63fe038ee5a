/*
 * Runs PreparePhotoTask on in-memory images under Robolectric. The prepare helper hands the bytes
 * over through a stream factory and runs the task with a maximum size of 1024. It then checks that
 * the result starts with the JPEG start-of-image marker and decodes it so the sizes can be
 * checked. The tests cover EXIF rotation with downscaling, a small PNG re-encoded without scaling,
 * and a stream factory that throws.
 */
package app.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.PlatformInfo

@RunWith(RobolectricTestRunner::class)
class PreparePhotoTaskTest {
    @Before
    fun setUp() {
        PlatformInfo.instance = PlatformInfo(RuntimeEnvironment.getApplication())
    }

    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out)
        return out.toByteArray()
    }

    private fun prepare(bytes: ByteArray): Bitmap {
        val task = PreparePhotoTask({ ByteArrayInputStream(bytes) }, 1024)
        task.start()
        val result = task.result!!
        // 0xFF 0xD8 are the first two bytes of every JPEG stream. Masking with 0xFF turns the
        // signed bytes into values from 0 to 255.
        assertEquals(0xFF to 0xD8, (result[0].toInt() and 0xFF) to (result[1].toInt() and 0xFF))
        return BitmapFactory.decodeByteArray(result, 0, result.size)
    }

    @Test
    fun rotatedJpegIsScaledToMaxSizeAndTurned() {
        val file = File.createTempFile("photo", ".jpg")
        file.writeBytes(image(4000, 3000, Bitmap.CompressFormat.JPEG))
        // Orientation 6 calls for a 90 degree turn. The 4000x3000 source is scaled so its longest
        // side is 1024 (3000 × 0.256 = 768), then turned, giving 768 wide and 1024 tall.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val bitmap = prepare(file.readBytes())
        file.delete()
        assertEquals(768 to 1024, bitmap.width to bitmap.height)
    }

    @Test
    fun smallPngComesBackAsJpegOfTheSameSize() {
        val result = prepare(image(300, 200, Bitmap.CompressFormat.PNG))
        assertEquals(300 to 200, result.width to result.height)
    }

    @Test
    fun failingStreamLeavesNoResult() {
        // The factory throws on its first call. start still returns normally and the task ends
        // with a null result.
        val task = PreparePhotoTask({ throw IOException("gone") }, 1024)
        task.start()
        assertNull(task.result)
    }
}
