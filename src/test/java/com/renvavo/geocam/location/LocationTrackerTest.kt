/*
 * Drives the container's location tracker through Robolectric's location manager shadow and checks
 * the LocationState it publishes. Every test except the last grants permissions through
 * Host.setUp, starts the tracker and feeds it one GPS location. It then changes providers,
 * permissions or elapsed time and reads the state.
 */
package com.renvavo.geocam.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.renvavo.geocam.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {

    /**
     * Getters rather than fields, so each read goes to the current test's application.
     */
    private val tracker get() = Host.app.container.locationTracker
    private val locationManager get() =
        shadowOf(Host.app.getSystemService(LocationManager::class.java))
    private val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 59.9139
        longitude = 10.7522
        accuracy = 8f
        // Stamped with the current elapsed realtime, so the location's age starts at zero.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun startAndSimulateFix() {
        tracker.start()
        locationManager.simulateLocation(fix)
        // Idling delivers the listener callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aGpsLocationIsAFixThatIsLostWhenNoneFollows() {
        Host.setUp()
        startAndSimulateFix()
        assertEquals(LocationState.Fix(fix, approximate = false), tracker.state.value)

        // Advancing 21 seconds with no new location must yield Lost carrying the last location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(LocationState.Lost(fix), tracker.state.value)
    }

    @Test
    fun aFixKeptOverARestartIsLostWhenNoneFollows() {
        Host.setUp()
        startAndSimulateFix()
        // A refresh after a fix must not stop the tracker from losing it when no location follows.
        tracker.refresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(LocationState.Lost(fix), tracker.state.value)
    }

    @Test
    fun theGpsProviderTurnedOffLosesTheFixAtOnce() {
        Host.setUp()
        startAndSimulateFix()
        // Disabling the GPS provider must give Lost without waiting.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationState.Lost(fix), tracker.state.value)
    }

    @Test
    fun onlyCoarsePermissionMakesTheFixApproximate() {
        // Only coarse permission is granted, so even a GPS location must be marked approximate.
        Host.setUp(Manifest.permission.ACCESS_COARSE_LOCATION)
        startAndSimulateFix()
        assertEquals(LocationState.Fix(fix, approximate = true), tracker.state.value)
    }

    @Test
    fun locationTurnedOffIsServicesOff() {
        Host.setUp()
        startAndSimulateFix()
        // As the system does it: location off, then its providers.
        locationManager.setLocationEnabled(false)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Location switched off comes out as ServicesOff rather than Lost, even though the
        // provider also went off.
        assertEquals(LocationState.ServicesOff, tracker.state.value)
    }

    @Test
    fun withoutPermissionNothingIsRequested() {
        // No Host.setUp here, so no permission is granted, and the simulated location leaves the
        // state at NoPermission.
        tracker.start()
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationState.NoPermission, tracker.state.value)
    }
}
