package com.renvavo.geocam.sensors

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/**
 * Compass heading from the rotation-vector sensor, corrected to true north once a
 * position is known.
 */
class HeadingProvider(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val rotation = FloatArray(9)
    private val cameraRotation = FloatArray(9)
    private val orientation = FloatArray(3)
    private var declination = 0f

    private val _heading = MutableStateFlow<Float?>(null)

    /** Bearing in degrees [0, 360), null until the first reading. */
    val heading: StateFlow<Float?> = _heading.asStateFlow()

    /** Starts listening to the rotation-vector sensor. */
    fun start() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /** Stops listening. */
    fun stop() = sensorManager.unregisterListener(this)

    /** Uses [location] for the magnetic declination that turns headings to true north. */
    fun updateLocation(location: Location) {
        // Computed for the current time at this position. Until the first call the declination
        // stays 0, so headings are magnetic rather than true north.
        declination = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            System.currentTimeMillis(),
        ).declination
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        // The heading is where the camera looks along, with the phone held upright.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, cameraRotation)
        SensorManager.getOrientation(cameraRotation, orientation)
        // orientation[0] is the azimuth in radians, in [-π, π]. After adding the declination the
        // degree value can fall outside [0, 360).
        val deg = Math.toDegrees(orientation[0].toDouble()).toFloat() + declination
        // Kotlin's % keeps the sign of the dividend, so 360 is added before the second %. For
        // example, -30 becomes (-30 + 360) % 360 = 330.
        _heading.value = (deg % 360f + 360f) % 360f
    }

    /**
     * Accuracy changes are ignored; every reading is published as it comes.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    companion object {
        /**
         * Eight 45° sectors, indexed with (deg / 45).roundToInt() % 8. For example, 350° gives
         * 7.78, which rounds to 8, and 8 % 8 = 0 gives N. 359.6° prints as "0° N".
         */
        private val POINTS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

        /** The heading as degrees and compass point, e.g. "123° SE". */
        fun format(deg: Float): String =
            "${deg.roundToInt() % 360}° ${POINTS[(deg / 45f).roundToInt() % 8]}"
    }
}
