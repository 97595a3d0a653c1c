/*
 * Holds one location fix and converts it to and from Android Location objects and JSON, with each
 * optional field written only when non-null and read back as null when its key is absent.
 */
package com.renvavo.geocam.media

import android.location.Location
import org.json.JSONObject

/**
 * A captured location. Converts to an [android.location.Location] and round-trips through JSON.
 */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Float?,
    val altitudeM: Double?,
    val fixTimeMs: Long,
    val provider: String?,
    val deferred: Boolean,
) {
    /**
     * A null provider becomes the provider name "fused"; accuracy and altitude are set only when
     * present, so a missing one stays unset on the Location.
     */
    fun toLocation(): Location = Location(provider ?: "fused").apply {
        this.latitude = this@GeoFix.latitude
        this.longitude = this@GeoFix.longitude
        accuracyM?.let { accuracy = it }
        altitudeM?.let { altitude = it }
        time = fixTimeMs
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("lat", latitude)
        put("lng", longitude)
        accuracyM?.let { put("accuracyM", it.toDouble()) }
        altitudeM?.let { put("altitudeM", it) }
        put("fixTimeMs", fixTimeMs)
        provider?.let { put("provider", it) }
        put("deferred", deferred)
    }

    companion object {
        /**
         * The hasAccuracy and hasAltitude checks turn unset values into null rather than 0.
         */
        fun from(location: Location, deferred: Boolean): GeoFix = GeoFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyM = if (location.hasAccuracy()) location.accuracy else null,
            altitudeM = if (location.hasAltitude()) location.altitude else null,
            fixTimeMs = location.time,
            provider = location.provider,
            deferred = deferred,
        )

        /**
         * Missing lat, lng or fixTimeMs makes getDouble or getLong throw; missing or empty
         * provider becomes null, and missing deferred reads as false.
         */
        fun fromJson(o: JSONObject): GeoFix = GeoFix(
            latitude = o.getDouble("lat"),
            longitude = o.getDouble("lng"),
            accuracyM = if (o.has("accuracyM")) o.getDouble("accuracyM").toFloat() else null,
            altitudeM = if (o.has("altitudeM")) o.getDouble("altitudeM") else null,
            fixTimeMs = o.getLong("fixTimeMs"),
            provider = o.optString("provider").takeIf { it.isNotEmpty() },
            deferred = o.optBoolean("deferred"),
        )
    }
}
