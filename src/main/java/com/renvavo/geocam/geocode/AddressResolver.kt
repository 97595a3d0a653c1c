package com.renvavo.geocam.geocode

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/** A resolved place: a short [title] and the full [address] line. */
data class Place(val title: String?, val address: String?)

/**
 * Reverse-geocodes coordinates into a [Place] through the platform [Geocoder].
 */
class AddressResolver(context: Context) {

    /** The geocoder every lookup goes through. */
    val geocoder = Geocoder(context.applicationContext)

    /** The place at the given position, or null when there is no geocoder, no result or an IO error. */
    suspend fun resolve(latitude: Double, longitude: Double): Place? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        try {
            @Suppress("DEPRECATION")
            geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()?.let {
                Place(title = title(it), address = it.getAddressLine(0))
            }
        } catch (e: IOException) {
            Log.w(TAG, "Reverse geocoding failed", e)
            null
        }
    }

    private fun title(a: Address): String? =
        a.featureName
            ?: a.thoroughfare?.let { listOfNotNull(it, a.subThoroughfare).joinToString(" ") }
            ?: a.locality

    private companion object {
        const val TAG = "AddressResolver"
    }
}
