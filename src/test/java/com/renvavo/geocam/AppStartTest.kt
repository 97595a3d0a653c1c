/*
 * Checks that a fresh AppContainer start reads the sidecars left in the media directory. These are
 * a pending photo six minutes old, a fresh tagged photo, a video sidecar whose file was never
 * written, and a broken JSON file. After start it waits until photo a has a publishedUri. It then
 * expects a to be NO_LOCATION and the items to be exactly b then a, newest first.
 */
package com.renvavo.geocam

import android.graphics.Bitmap
import androidx.core.graphics.createBitmap
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.media.MediaType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startLoadsSavedCapturesNewestFirstAndExpiresStalePendingOnes() {
        Host.setUp()
        val dir = Host.app.container.repository.mediaDir
        val now = System.currentTimeMillis()
        // Six minutes before now makes a both the older item and the stale pending one.
        val stale = savedPhoto(dir, "a", now - 6 * 60_000L, GeoStatus.PENDING)
        savedPhoto(dir, "b", now, GeoStatus.TAGGED)
        File(dir, "c.json").writeText(MediaItem("c", MediaType.VIDEO, "VID_c.mp4", now, GeoStatus.TAGGED).toJson().toString())
        // Truncated JSON; the expected list leaves d out, as it does c.
        File(dir, "d.json").writeText("{")

        val container = AppContainer(Host.app).also { it.start() }

        // Idles the main looper while start's work runs; a's publishedUri is the condition waited
        // on.
        Host.idleUntil { container.repository.get("a")?.publishedUri != null }
        assertEquals(GeoStatus.NO_LOCATION, container.repository.get(stale.id)!!.status)
        assertEquals(listOf("b", "a"), container.repository.items.value.map { it.id })
    }

    companion object {
        /** A photo as the camera leaves it: raw and final JPEG, and its sidecar. */
        fun savedPhoto(dir: File, id: String, timeMs: Long, status: GeoStatus): MediaItem {
            val jpeg = java.io.ByteArrayOutputStream().also {
                createBitmap(320, 240).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            // writeBytes creates no directories, so .raw must already exist under dir. The raw and
            // final files hold the same bytes.
            File(dir, ".raw/IMG_$id.jpg").writeBytes(jpeg)
            File(dir, "IMG_$id.jpg").writeBytes(jpeg)
            return MediaItem(id, MediaType.PHOTO, "IMG_$id.jpg", timeMs, status).also {
                File(dir, "$id.json").writeText(it.toJson().toString())
            }
        }
    }
}
