/*
 * Checks that the heading provider turns rotation-vector events into a compass heading between 0
 * and 360°. The heading is corrected from magnetic to true north once a location is known, and the
 * formatter rounds and labels it. A shadow rotation-vector sensor is registered before the
 * provider starts, and the same event is sent before and after a location update.
 */
package com.renvavo.geocam.sensors

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import com.renvavo.geocam.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class HeadingProviderTest {

    @Test
    fun headingWrapsAroundAndIsTurnedToTrueNorth() {
        val sensors = shadowOf(Host.app.getSystemService(SensorManager::class.java))
        // Registered before start, so the provider can find a rotation-vector sensor.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensors.addSensor(it) }
        val provider = HeadingProvider(Host.app).apply { start() }
        // The phone is held upright in portrait, its camera turned 10° anticlockwise from magnetic north.
        val half = Math.toRadians(10.0) / 2
        // The quaternion for a 90° tilt upright combined with a 10° turn: √0.5 comes from the 90°
        // tilt, and cos and sin of 5° come from half of the 10° turn, giving (c, s, s, c).
        val (c, s) = sqrt(0.5).let { (it * cos(half)).toFloat() to (it * sin(half)).toFloat() }
        // Sends the event with the values in x, y, z, w order.
        val turned = { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(c, s, s, c)).build()) }

        turned()
        // A turn of 10° anticlockwise is a heading of -10°, reported wrapped as 350.
        assertEquals(350f, provider.heading.value!!, 0.01f)

        provider.updateLocation(Location("gps").apply { latitude = 47.6; longitude = -122.3 }) // Seattle, ~15° east
        turned()
        val declination = GeomagneticField(47.6f, -122.3f, 0f, System.currentTimeMillis()).declination
        // The declination is added and the sum wrapped again; it is taken at the current date
        // because the field varies with time.
        assertEquals((350f + declination) % 360f, provider.heading.value!!, 0.01f)
        // 355.6° rounds to 356 and is labelled N.
        assertEquals("356° N", HeadingProvider.format(355.6f))
    }
}
