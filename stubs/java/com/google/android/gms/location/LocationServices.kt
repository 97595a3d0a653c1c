// Stands in for Google Play services' fused location provider, which needs the Play services
// app: the GPS provider of android.location.LocationManager does the work.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.os.ExecutorCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/** Entry point to the location APIs. */
object LocationServices {

    /** A client for [context]'s application. */
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

/**
 * Delivers the GPS provider's locations to [LocationCallback]s and answers one-shot
 * requests from it.
 */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {

    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The last location the GPS provider knows, or null. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * Sends each GPS location to [callback] as a [LocationResult] on [looper], and the
     * provider turning off as a [LocationAvailability] that is not available.
     */
    fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        looper: Looper,
    ): Task<Void> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) =
                callback.onLocationResult(LocationResult(location))

            override fun onProviderDisabled(provider: String) =
                callback.onLocationAvailability(LocationAvailability(false))
        }
        listeners[callback] = listener
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            android.location.LocationRequest.Builder(request.intervalMillis)
                .setQuality(request.priority)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .build(),
            ExecutorCompat.create(Handler(looper)),
            listener,
        )
        return Tasks.forResult(null)
    }

    /** Stops the updates going to [callback]. */
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /**
     * The last GPS location when it is no older than the request allows, else the next one
     * within its duration (null when none comes); cancelled through [token].
     */
    fun getCurrentLocation(
        request: CurrentLocationRequest,
        token: CancellationToken?,
    ): Task<Location> {
        val source = token?.let { TaskCompletionSource<Location>(it) } ?: TaskCompletionSource()
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (last != null && ageMs(last) <= request.maxUpdateAgeMillis) {
            source.setResult(last)
        } else {
            val signal = CancellationSignal()
            token?.onCanceledRequested { signal.cancel() }
            manager.getCurrentLocation(
                LocationManager.GPS_PROVIDER,
                android.location.LocationRequest.Builder(0L)
                    .setQuality(request.priority)
                    .setDurationMillis(request.durationMillis)
                    .build(),
                signal,
                appContext.mainExecutor,
            ) { source.trySetResult(it) }
        }
        return source.task
    }

    private fun ageMs(location: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
}

/** Receives locations and availability changes from [FusedLocationProviderClient]. */
abstract class LocationCallback {

    /** A new location arrived. */
    open fun onLocationResult(result: LocationResult) {}

    /** The provider became able or unable to produce locations. */
    open fun onLocationAvailability(availability: LocationAvailability) {}
}

/** The locations of one delivery; here always one. */
class LocationResult internal constructor(val lastLocation: Location?)

/** Whether the provider can produce locations now. */
class LocationAvailability internal constructor(val isLocationAvailable: Boolean)
