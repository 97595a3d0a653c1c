// Stands in for Google Play services' location requests and priorities, read by the
// fused location stand-in beside this file.
package com.google.android.gms.location

/** How often and how precisely to deliver location updates. */
class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
) {
    /** Builds a [LocationRequest]; the fastest interval defaults to the interval. */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

/** A one-shot location request: precision, oldest acceptable cached location, time to wait. */
class CurrentLocationRequest private constructor(
    val priority: Int,
    val maxUpdateAgeMillis: Long,
    val durationMillis: Long,
) {
    /** Builds a [CurrentLocationRequest]. */
    class Builder {
        private var priority = 102 // balanced power accuracy
        private var maxUpdateAgeMillis = 60_000L
        private var durationMillis = Long.MAX_VALUE

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }

        /**
         * Any value passes here; Play services requires a positive duration.
         */
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }

        fun build() = CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis)
    }
}

/** Location priorities; the same values as android.location.LocationRequest's qualities. */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
