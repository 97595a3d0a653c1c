package com.renvavo.geocam.stamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.renvavo.geocam.map.TileMapRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Bakes the location stamp, with its map tile, into a photo.
 */
class PhotoStamper(context: Context, private val mapRenderer: TileMapRenderer) {

    private val renderer = StampRenderer(context)

    /** Draws the stamp for [data] at [timeMs] onto the upright [raw] JPEG and writes it to [out]. */
    suspend fun stamp(raw: File, out: File, data: StampData, timeMs: Long) {
        val image = withContext(Dispatchers.IO) { upright(raw) }
        val map = if (data.hasLocation) {
            mapRenderer.render(
                data.latitude!!, data.longitude!!, data.accuracyM, renderer.mapSizeForImage(image.width),
            )
        } else {
            null
        }
        withContext(Dispatchers.IO) {
            renderer.drawOnImage(Canvas(image), image.width, image.height, data, timeMs, map)
            out.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        }
    }

    /** The raw JPEG decoded as a mutable bitmap, turned as its EXIF orientation says. */
    private fun upright(raw: File): Bitmap {
        val bytes = raw.readBytes()
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val degrees = ExifInterface(bytes.inputStream()).rotationDegrees
        val turned = if (degrees == 0) {
            decoded
        } else {
            val m = Matrix().apply { postRotate(degrees.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        }
        return turned.copy(Bitmap.Config.ARGB_8888, true)
    }

    private companion object {
        const val JPEG_QUALITY = 92
    }
}
