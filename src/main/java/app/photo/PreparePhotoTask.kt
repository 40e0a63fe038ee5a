/*
 * Reads a photo from the stream provider inside a worker task and shrinks it so its longer side is
 * at most maxSize. It then applies the EXIF rotation and stores a JPEG at quality 70 in result.
 * Bounds are read first without decoding pixels. A sample size is then applied at decode time,
 * with an exact scaling pass afterwards if the image is still too large. result stays null if
 * opening, decoding or compressing fails.
 */
package app.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import util.Clock
import exif.ExifOrientation
import imaging.SampleSizeCalculator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import media.ImageStreamProvider
import platform.PlatformInfo
import rs.core.p
import rs.core.severe
import rs.core.task.WorkerTask

/**
 * Converts selected photo into jpeg format, ready for inference
 * Task tries to keep image size = maxSize by 2 sides
 */
class PreparePhotoTask(
    private val streamProvider: ImageStreamProvider,
    private val maxSize: Int,
) : WorkerTask(Clock.now()) {

    private var jpegBytes: ByteArray? = null
    private val context: Context = PlatformInfo.instance.context


    val result: ByteArray?
        get() {
            return jpegBytes
        }

    override fun doRun() {
        val stream = try {
            streamProvider.openStream()
        } catch (e: Exception) {
            severe(e)
            return
        }
        checkNotNull(stream)
        val bytes = stream.use { it.readBytes() }
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bitmapOptions)
        p(
            "AuthorLandscape.PreparePhotoForInferenceTask",
            "run: source=${bitmapOptions.outWidth}x${bitmapOptions.outHeight}, maxSize=$maxSize"
        )
        // E.g. a 4000x3000 photo with maxSize 1024 gives a ratio of about 3.91, and floor gives 3
        // before SampleSizeCalculator adjusts it. An image already within maxSize decodes at full
        // size.
        val longerSide = max(bitmapOptions.outHeight, bitmapOptions.outWidth)
        val ratio = if (longerSide > maxSize) {
            longerSide.toFloat() / maxSize
        } else {
            1f
        }
        var bitmap: Bitmap?
        if (ratio > 1f) {
            bitmapOptions.inJustDecodeBounds = false
            val sampleSize = floor(ratio).roundToInt()
            bitmapOptions.inSampleSize = SampleSizeCalculator.sampleSize(sampleSize, false)
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bitmapOptions)
            if (bitmap != null && (bitmap.width > maxSize || bitmap.height > maxSize)) {
                // Scales by the longer side so both sides end within maxSize, e.g. 1333x1000 with
                // maxSize 1024 gives a scale of about 0.768 and a result of 1024x768.
                val scale = maxSize.toFloat() / bitmap.width.coerceAtLeast(bitmap.height)
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).roundToInt(),
                    (bitmap.height * scale).roundToInt(),
                    false
                )
                // The larger bitmap is freed as soon as its scaled copy exists, so two full images
                // are not kept in memory.
                bitmap.recycle()
                bitmap = scaledBitmap
            }
        } else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }
        if (bitmap == null) {
            return
        }
        // Orientation is read from the original bytes, since a decoded Bitmap carries no EXIF
        // data.
        val rotationStream = ByteArrayInputStream(bytes)
        val rotation = ExifOrientation.readRotation(rotationStream)
        rotationStream.close()
        p("AuthorLandscape.PreparePhotoForInferenceTask", "run: rotation=$rotation")
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotatedBitmap
        }
        val output = ByteArrayOutputStream()
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)) {
            p(
                "AuthorLandscape.PreparePhotoForInferenceTask",
                "run: result ${bitmap.width}x${bitmap.height}"
            )
            jpegBytes = output.toByteArray()
        }
        // Recycled whether or not compression succeeded; only the byte copy in jpegBytes remains.
        bitmap.recycle()
    }
}
