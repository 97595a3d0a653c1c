/*
 * Checks how the geotag retry queue treats pending captures. One test saves a pending photo and
 * lets a simulated live GPS fix flow through the location tracker to the queue, which must tag and
 * publish it. The other hands the queue a fix older than the capture directly and expects the
 * photo to stay pending.
 */
package com.renvavo.geocam.retry

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.renvavo.geocam.AppStartTest.Companion.savedPhoto
import com.renvavo.geocam.Host
import com.renvavo.geocam.media.GeoStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeotagRetryQueueTest {
    /**
     * A getter, so each test reads the container set up by its own Host.setUp call.
     */
    private val container get() = Host.app.container

    /**
     * Builds a GPS fix at a fixed point, dated with the given wall-clock time.
     */
    private fun fix(timeMs: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 59.9139
        longitude = 10.7522
        accuracy = 8f
        time = timeMs
        // Stamped with the current boot-clock time, so by elapsed realtime the fix is brand new.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun pendingPhotoIsTaggedByTheNextLiveFix() {
        Host.setUp()
        val item = savedPhoto(container.repository.mediaDir, "p", System.currentTimeMillis(), GeoStatus.PENDING)
        runBlocking { container.repository.upsert(item) }
        // The queue is told about the pending item before tracking starts.
        container.retryQueue.notifyEnqueued()
        container.locationTracker.start()

        val lm = Host.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(fix(System.currentTimeMillis()))

        // Waits until the item has a published URI.
        Host.idleUntil { container.repository.get("p")?.publishedUri != null }
        val tagged = container.repository.get("p")!!
        assertEquals(GeoStatus.TAGGED, tagged.status)
        // A fix applied after the capture is marked deferred.
        assertTrue(tagged.fix!!.deferred)
    }

    @Test
    fun fixFromBeforeTheCaptureIsNotAccepted() {
        Host.setUp()
        val now = System.currentTimeMillis()
        val item = savedPhoto(container.repository.mediaDir, "p", now, GeoStatus.PENDING)
        runBlocking {
            container.repository.upsert(item)
            // Drained directly with a fix dated 60 s before the capture time, which must be
            // rejected.
            container.retryQueue.drain(fix(now - 60_000L))
        }
        assertEquals(GeoStatus.PENDING, container.repository.get("p")!!.status)
    }
}
