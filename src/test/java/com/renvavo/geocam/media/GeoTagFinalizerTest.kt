/*
 * Checks that the finalizer turns a pending capture and a location fix into a tagged, published
 * file. Each test builds a raw capture through the app container and passes it to the shared
 * finalize helper. The helper runs the finalizer on the app scope, drives the main looper until
 * the job ends, and checks the JSON sidecar and the published copy. The test then inspects the
 * output file itself: pixels, EXIF and place data for the photo, and the embedded location for the
 * video.
 */
package com.renvavo.geocam.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.net.Uri
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.core.graphics.createBitmap
import androidx.exifinterface.media.ExifInterface
import com.renvavo.geocam.Host
import com.renvavo.geocam.weather.Weather
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GeoTagFinalizerTest {
    /**
     * A getter, so each read sees the container of whatever app Host.setUp prepared for the
     * current test.
     */
    private val c get() = Host.app.container
    /**
     * One timestamp per test instance serves as both capture time and fix time, so the sub-second
     * EXIF value below can be derived from it.
     */
    private val now = System.currentTimeMillis()

    private fun finalize(item: MediaItem, fix: GeoFix): MediaItem {
        // Started on the app scope and waited for with Host.idleUntil, so work posted to the main
        // looper can run; await is called only once the job is complete, so it no longer blocks.
        val job = c.appScope.async { c.finalizer.finalizeWithFix(item, fix) }
        Host.idleUntil { job.isCompleted }
        return runBlocking { job.await() }.also { done ->
            val sidecar = JSONObject(File(c.repository.mediaDir, "${item.id}.json").readText())
            assertEquals("TAGGED", sidecar.getString("status"))
            // Reads the published URI back through the content resolver; its bytes must equal the
            // local file byte for byte.
            val published = Host.app.contentResolver.openInputStream(Uri.parse(done.publishedUri))!!.use { it.readBytes() }
            assertArrayEquals(c.repository.fileOf(done).readBytes(), published)
        }
    }

    @Test
    fun photoWithAFixIsStampedTaggedMappedAndPublished() {
        Host.setUp()
        val id = c.repository.newId()
        val raw = c.repository.rawPhotoFile(id)
        // Writes a 400×300 JPEG filled white (-1 is 0xFFFFFFFF in ARGB) as the raw photo.
        raw.outputStream().use { createBitmap(400, 300).apply { eraseColor(-1) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 says the stored pixels must be turned 90° clockwise to show upright,
        // so the finalized image is expected at 300×400.
        ExifInterface(raw).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        // The shadow geocoder answers every lookup with this one address, whose feature name
        // becomes the place title.
        shadowOf(c.addressResolver.geocoder).setFromLocation(
            listOf(Address(Locale.US).apply { featureName = "Royal Palace"; setAddressLine(0, "Slottsplassen 1, Oslo") }),
        )
        // The item starts PENDING and carries weather and a 123° heading for the stamp to draw.
        val item = MediaItem(id, MediaType.PHOTO, c.repository.newPhotoFile(id).name, now, GeoStatus.PENDING,
            weather = Weather(21.5, 40, 10.0, 0), headingDeg = 123f)

        // A fix taken at capture time, with its last argument false, unlike the video test.
        val done = finalize(item, GeoFix(59.9139, 10.7522, 8f, 23.0, now, "fused", false))

        val out = c.repository.fileOf(done).readBytes()
        val image = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(300 to 400, image.width to image.height) // turned upright
        // Near the top edge the white frame is left untouched.
        assertTrue(Color.red(image.getPixel(150, 5)) > 240)
        assertTrue(Color.red(image.getPixel(289, 353)) < 128) // the stamp's box
        val exif = ExifInterface(out.inputStream())
        assertArrayEquals(doubleArrayOf(59.9139, 10.7522), exif.latLong, 1e-4)
        // Sub-second time is the millisecond part of now, zero-padded to three digits:
        // 1234567890123 gives "123".
        assertEquals("%03d".format(now % 1000), exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL))
        // The offset must be a signed hours:minutes zone offset such as +02:00.
        assertTrue(exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)!!.matches(Regex("[+-]\\d\\d:\\d\\d")))
        // The user comment holds JSON naming the app.
        assertEquals("GeoCam", JSONObject(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)!!).getString("app"))
        assertEquals("Royal Palace", done.placeTitle)
        // A map image file must exist for the finalized item.
        assertTrue(c.repository.mapFileOf(done) != null)
    }

    @Test
    fun videoGetsItsDeferredLocationWrittenIntoTheMp4() {
        Host.setUp()
        val id = c.repository.newId()
        val file = c.repository.newVideoFile(id)
        // Records and stops at once, giving an MP4 with no location in it.
        Recorder.Builder().build().prepareRecording(Host.app, FileOutputOptions.Builder(file).build())
            .start(Runnable::run) {}.stop() // recorded while there was no fix
        Host.idleUntil { file.exists() }
        val item = MediaItem(id, MediaType.VIDEO, file.name, now, GeoStatus.PENDING)

        // This fix is dated 9 s after capture and has its last argument true.
        val done = finalize(item, GeoFix(59.9139, 10.7522, 8f, null, now + 9_000, "fused", true))

        // The coordinates appear in ISO 6709 form: latitude with two integer digits, longitude
        // with three, both signed, then a closing slash.
        assertTrue(String(c.repository.fileOf(done).readBytes(), Charsets.ISO_8859_1).contains("+59.9139+010.7522/"))
    }
}
