package com.renvavo.geocam.stamp

import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.weather.Weather

/**
 * What one stamp shows: place, address, position, weather and heading. A stamp with
 * only a [placeholder] stands for a location that is not known yet.
 */
data class StampData(
    val title: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitudeM: Double? = null,
    val accuracyM: Float? = null,
    val weather: Weather? = null,
    val headingDeg: Float? = null,
    val placeholder: String? = null,
) {
    /** True when the stamp carries coordinates. */
    val hasLocation: Boolean get() = latitude != null && longitude != null

    companion object {
        /** The stamp of a saved capture, from its place, fix, weather and heading. */
        fun fromItem(item: MediaItem): StampData = StampData(
            title = item.placeTitle,
            address = item.address,
            latitude = item.fix?.latitude,
            longitude = item.fix?.longitude,
            altitudeM = item.fix?.altitudeM,
            accuracyM = item.fix?.accuracyM,
            weather = item.weather,
            headingDeg = item.headingDeg,
        )
    }
}
