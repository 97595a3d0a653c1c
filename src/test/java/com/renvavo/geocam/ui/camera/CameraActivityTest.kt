/*
 * Drives the camera screen under Robolectric, using the CameraX classes in stubs, whose pictures
 * are uniform gray frames, and a shadow location manager. Each test grants permissions through
 * Host.setUp, builds the activity and runs the main looper. It then works the views through the
 * activity's binding b: permissions, location status, live stamp, photo and video capture, camera
 * flip, zoom, tap to focus and the gallery button. Simulated GPS fixes and moves of the looper
 * clock make time pass.
 */
package com.renvavo.geocam.ui.camera

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.view.children
import com.renvavo.geocam.Host
import com.renvavo.geocam.R
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.MediaType
import com.renvavo.geocam.ui.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = Host.app
    /**
     * Getters, so they follow the app container and location manager of the current setup.
     */
    private val repository get() = app.container.repository
    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * Defaults to every permission Host grants; pass none to reach the no-permission state.
     */
    private fun launch(vararg permissions: String = Host.PERMISSIONS): CameraActivity {
        Host.setUp(*permissions)
        // setup() takes the activity through create, start and resume; the looper is then idled so
        // posted work settles.
        return Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Runs all main-looper tasks due within ms of looper time and moves the clock on by that much;
     * 0 runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Feeds one 5 m GPS fix stamped with the current wall and boot-clock times, then idles so
     * observers react.
     */
    private fun gps() = shadowOf(lm).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.9139
            longitude = 10.7522
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    ).also { idle() }

    /**
     * The zoom chip labels, in order.
     */
    private fun chips(a: CameraActivity) = a.b.zoomBar.children.map { (it as TextView).text.toString() }.toList()

    @Test
    fun permissionPanelShowsUntilTheCameraIsGranted() {
        // Launched with no permissions granted.
        val a = launch(*emptyArray())
        assertTrue(a.b.permissionPanel.isShown)
        assertEquals(app.getString(R.string.status_no_permission), a.b.statusText.text)

        a.b.permissionButton.performClick()
        val asked = shadowOf(a).lastRequestedPermission
        // All four permissions are asked for at once, in this order.
        assertEquals(listOf(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION)
        // Result codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, matching the grants
        // just made: camera and fine location yes, audio and coarse location no.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1, 0, -1))
        idle()

        assertFalse(a.b.permissionPanel.isShown)
        // With the camera granted, the back camera is bound and offers three zoom chips.
        assertEquals(listOf("1×", "2×", "5×"), chips(a))
        // There is no fix yet, so the status shows searching.
        assertEquals(app.getString(R.string.status_searching), a.b.statusText.text)
    }

    @Test
    fun chipFollowsEachLocationState() {
        // Coarse location only, so a fix is shown as approximate.
        val a = launch(CAMERA, ACCESS_COARSE_LOCATION)
        gps()
        assertEquals(app.getString(R.string.status_fix_approx, "5 m"), a.b.statusText.text)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Runs a second of looper time after the new grant, before the next fix arrives.
        idle(1_000)
        gps()
        assertEquals(app.getString(R.string.status_fix, "5 m"), a.b.statusText.text)

        // After 21 s with no new fix the status turns to lost.
        idle(21_000)
        assertEquals(app.getString(R.string.status_lost), a.b.statusText.text)

        // Both location services and the GPS provider are switched off.
        shadowOf(lm).setLocationEnabled(false)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(app.getString(R.string.status_services_off), a.b.statusText.text)
        // With services off, the system location settings screen is also started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun liveStampShowsPlaceWeatherAndMapOfTheFix() {
        val a = launch()
        shadowOf(app.container.addressResolver.geocoder).setFromLocation(
            listOf(Address(Locale.US).apply { featureName = "Oslo S"; setAddressLine(0, "Jernbanetorget 1, Oslo") }),
        )
        // Waits for all three parts of the stamp: a place title from the geocoder, weather, and a
        // map image.
        gps()
        Host.idleUntil { a.stamp.snapshot().let { (data, map) -> data.title != null && data.weather != null && map != null } }

        val data = a.stamp.snapshot().first
        assertEquals("Jernbanetorget 1, Oslo", data.address)
        // 5.2 is the same temperature WeatherProviderTest reads from the forecast stub.
        assertEquals(5.2, data.weather!!.temperatureC, 1e-9)
        assertEquals(59.9139, data.latitude!!, 1e-9)
        // With a fix and data in hand, no placeholder text is shown.
        assertNull(data.placeholder)
    }

    @Test
    fun photoWithAFixIsStampedAndTagged() {
        val a = launch()
        gps()
        a.b.shutterButton.performClick()
        // The flash overlay is fully opaque right after the click.
        assertEquals(1f, a.b.flash.alpha)
        Host.idleUntil { repository.items.value.firstOrNull()?.status == GeoStatus.TAGGED }

        val item = repository.items.value.single()
        assertEquals(GeoStatus.TAGGED, item.status)
        // Photos are named IMG_ followed by the item id.
        assertEquals("IMG_${item.id}.jpg", item.fileName)
        assertEquals(59.9139, item.fix!!.latitude, 1e-9)
        assertEquals(app.getString(R.string.saved_tagged), ShadowToast.getTextOfLatestToast())
        val bytes = repository.fileOf(item).readBytes()
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The captured frame is uniform gray, so a pixel 40 from the bottom that differs from one
        // 40 from the top shows the stamp drawn near the bottom.
        assertTrue(photo.getPixel(photo.width / 2, photo.height - 40) != photo.getPixel(photo.width / 2, 40))
    }

    @Test
    fun photoWithoutAFixStaysPending() {
        val a = launch()
        // No gps() call, so the shot has no fix.
        a.b.shutterButton.performClick()
        Host.idleUntil { repository.items.value.isNotEmpty() }

        val item = repository.items.value.single()
        assertEquals(GeoStatus.PENDING, item.status)
        assertNull(item.fix)
        // The raw file is kept for a later finalize.
        assertTrue(repository.rawFileOf(item).exists())
        assertEquals(app.getString(R.string.saved_pending), ShadowToast.getTextOfLatestToast())
        Host.idleUntil { a.b.pendingBadge.isShown }
        // The badge counts pending captures.
        assertEquals("1", a.b.pendingBadge.text)
    }

    @Test
    fun videoIsRecordedWithTheStampInItsFrames() {
        val a = launch()
        a.b.modeVideo.performClick()
        a.b.shutterButton.performClick()
        idle()
        assertTrue(a.b.recordingTimer.isShown)
        // At 2.1 s the timer is past its second tick.
        idle(2_100)
        assertEquals("00:02", a.b.recordingTimer.text)

        a.b.shutterButton.performClick()
        Host.idleUntil { repository.items.value.isNotEmpty() }
        assertFalse(a.b.recordingTimer.isShown)
        val item = repository.items.value.single()
        assertEquals(MediaType.VIDEO, item.type)
        assertEquals("VID_${item.id}.mp4", item.fileName)

        val mp4 = repository.fileOf(item).readBytes()
        val mdat = String(mp4, Charsets.ISO_8859_1).indexOf("mdat")
        // An MP4 box size is the 4 bytes before its type, so the payload starts at mdat+4 and runs
        // for size-8 bytes; here it is decoded as a single image frame.
        val frame = BitmapFactory.decodeByteArray(mp4, mdat + 4, ByteBuffer.wrap(mp4, mdat - 4, 4).int - 8)
        val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        // The low byte of an ARGB pixel is blue; more than 100 pixels with blue above 200 show the
        // stamp was drawn into the frame.
        assertTrue(pixels.count { it and 0xFF > 200 } > 100)
    }

    @Test
    fun flipSwitchesToTheFrontCamera() {
        val a = launch()
        a.b.flipButton.performClick()
        idle()
        // The front camera offers only 1× and 2×.
        assertEquals(listOf("1×", "2×"), chips(a))
    }

    @Test
    fun zoomChipSetsTheRatio() {
        val a = launch()
        assertEquals("1.0×", a.b.zoomReadout.text)
        // The third chip is the 5× one.
        a.b.zoomBar.getChildAt(2).performClick()
        idle()
        assertEquals("5.0×", a.b.zoomReadout.text)
        // Only the selected chip has a background.
        assertNull(a.b.zoomBar.getChildAt(0).background)
        assertTrue(a.b.zoomBar.getChildAt(2).background != null)
    }

    @Test
    fun tapFocusesAndShowsTheRingThere() {
        val a = launch()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A tap at (100, 200) in preview coordinates, sent as down then up.
            a.b.previewView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 200f, 0))
        }
        val ring = a.b.focusRing
        assertTrue(ring.isShown)
        // The ring is centred on the tap: its left edge plus half its width is x 100.
        assertEquals(100f, ring.translationX + ring.layoutParams.width / 2f)
        idle(1_000)
        // The ring is gone within a second.
        assertFalse(ring.isShown)
    }

    @Test
    fun galleryButtonOpensTheGallery() {
        val a = launch()
        a.b.galleryButton.performClick()
        // Opened with an explicit intent for GalleryActivity.
        assertEquals(GalleryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
