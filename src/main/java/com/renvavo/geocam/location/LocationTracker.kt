package com.renvavo.geocam.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Combined-provider live location via Google Play Services.
 *
 * Permission model:
 *  - FINE   -> normal precise fixes.
 *  - COARSE -> fixes are still delivered, but marked as approximate.
 *  - NONE   -> state is [LocationState.NoPermission] and no updates are requested.
 *
 * Rules enforced here:
 *  - a fix that stops arriving is reported as [LocationState.Lost] rather than
 *    silently freezing on a stale point;
 *  - disabling location services in system settings is detected and reported as
 *    [LocationState.ServicesOff].
 *
 * The client only delivers updates while [start] has it requesting.
 */
class LocationTracker(context: Context) {

    private val appContext = context.applicationContext

    private val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(appContext)

    private val locationManager =
        appContext.getSystemService(LocationManager::class.java)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow<LocationState>(LocationState.Searching)
    val state: StateFlow<LocationState> = _state.asStateFlow()

    val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        UPDATE_INTERVAL_MS,
    )
        .setMinUpdateIntervalMillis(1_000L)
        .build()

    private var callback: LocationCallback? = null
    private var lastLocation: Location? = null
    private var providersReceiverRegistered = false

    fun hasFinePermission(): Boolean = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    fun hasAnyPermission(): Boolean =
        hasFinePermission() || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** False when system location services are switched off. */
    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(locationManager)

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(appContext, p) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start() {
        // The receiver is registered even when permission is missing, so stop() must still be
        // called after a NoPermission start.
        registerProvidersReceiver()

        if (!hasAnyPermission()) {
            _state.value = LocationState.NoPermission
            return
        }
        if (!isLocationEnabled()) {
            _state.value = LocationState.ServicesOff
        } else if (_state.value !is LocationState.Fix) {
            _state.value = LocationState.Searching
        }

        // The state above is re-derived on every call, but a second stream is never requested.
        if (callback != null) return // already running
        // A fix kept over a restart is live only while fixes follow it.
        if (_state.value is LocationState.Fix) mainHandler.postDelayed(signalLostWatchdog, SIGNAL_LOST_AFTER_MS)

        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { publish(it) }
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                // isLocationAvailable=false means the provider can't produce a fix
                // right now. Without this the map would keep showing the last point
                // as if it were live.
                if (!availability.isLocationAvailable) reevaluateWithoutFix()
            }
        }
        callback = cb
        // Callbacks are delivered on the main looper.
        client.requestLocationUpdates(locationRequest, cb, Looper.getMainLooper())

        // Fast first fix instead of waiting for the first streamed update.
        client.lastLocation.addOnSuccessListener { loc ->
            if (loc != null && ageMs(loc) <= MAX_FIX_AGE_MS && _state.value !is LocationState.Fix) {
                publish(loc)
            }
        }
    }

    fun stop() {
        callback?.let { client.removeLocationUpdates(it) }
        callback = null
        mainHandler.removeCallbacks(signalLostWatchdog)
        if (providersReceiverRegistered) {
            appContext.unregisterReceiver(providersReceiver)
            providersReceiverRegistered = false
        }
    }

    /**
     * Drops the running stream and starts a new one.
     */
    @SuppressLint("MissingPermission")
    fun refresh() {
        // stop() clears the callback, watchdog and receiver but not the state, so start() re-arms
        // the watchdog for any Fix it keeps.
        stop()
        start()
    }

    /**
     * The current fix if it is both live AND no older than [MAX_FIX_AGE_MS],
     * else null.
     */
    fun freshFix(): Location? {
        // A fix can stay in Fix up to SIGNAL_LOST_AFTER_MS past its publish. For example, a cached
        // fix that is 25 s old stays Fix for another 20 s, reaching 45 s, so the age check here
        // matters.
        val fix = (state.value as? LocationState.Fix)?.location
        return fix?.takeIf { ageMs(it) <= MAX_FIX_AGE_MS }
    }

    /**
     * One-shot location -> null if nothing arrives in time or the request fails.
     */
    @SuppressLint("MissingPermission")
    suspend fun requestSingleFix(timeoutMs: Long = 10_000L): Location? {
        if (!hasAnyPermission() || !isLocationEnabled()) return null
        val cts = CancellationTokenSource()
        return try {
            // The coroutine timeout and the request duration are both timeoutMs, whichever ends
            // first.
            withTimeoutOrNull(timeoutMs) {
                client.getCurrentLocation(
                    CurrentLocationRequest.Builder()
                        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                        .setMaxUpdateAgeMillis(MAX_FIX_AGE_MS)
                        .setDurationMillis(timeoutMs)
                        .build(),
                    cts.token,
                ).await()
            }
        } catch (_: Exception) {
            null
        } finally {
            // Cancels the Play Services request when the coroutine timeout fires first.
            cts.cancel()
        }
    }

    /**
     * Records a new fix as the current state and as the fallback for a dropped signal.
     */
    private fun publish(location: Location) {
        // Kept across Lost and restarts, so Lost can still show the last point after the watchdog
        // fires.
        lastLocation = location
        // A COARSE-only grant means Android is deliberately degrading our fixes —
        // surface that rather than presenting them as a normal precise position.
        _state.value = LocationState.Fix(location, approximate = !hasFinePermission())
        // Rearm the signal-loss watchdog: if nothing follows for a while, the
        // fix is no longer live.
        mainHandler.removeCallbacks(signalLostWatchdog)
        mainHandler.postDelayed(signalLostWatchdog, SIGNAL_LOST_AFTER_MS)
    }

    /**
     * Re-derives state when no fix is arriving (availability loss or watchdog)
     * so the UI never keeps pretending to have a live fix.
     */
    private fun reevaluateWithoutFix() {
        val lost = lastLocation
        // Permission is checked first, then services, so Lost is shown only when a fix could still
        // come.
        _state.value = when {
            !hasAnyPermission() -> LocationState.NoPermission
            !isLocationEnabled() -> LocationState.ServicesOff
            lost != null -> LocationState.Lost(lost)
            else -> LocationState.Searching
        }
    }

    private val signalLostWatchdog = Runnable { reevaluateWithoutFix() }

    /** Reacts to system location toggles arriving *between* fixes. */
    private val providersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Once services are back, only ServicesOff is cleared. Fix or Lost stays until a fix
            // or the watchdog changes it.
            if (isLocationEnabled()) {
                // Services came back: clear the warning, the next fix will confirm.
                if (_state.value is LocationState.ServicesOff) {
                    _state.value = LocationState.Searching
                }
            } else {
                _state.value = LocationState.ServicesOff
            }
        }
    }

    private fun registerProvidersReceiver() {
        // The flag keeps repeated start() calls to one registration. unregisterReceiver throws for
        // a receiver that is not registered, so stop() checks it too.
        if (providersReceiverRegistered) return
        // Registered dynamically and not exported; the system broadcast still arrives.
        ContextCompat.registerReceiver(
            appContext,
            providersReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        providersReceiverRegistered = true
    }

    /** Monotonic-clock age of a fix (Location.time is epoch; avoids clock jumps). */
    private fun ageMs(location: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L

    /**
     * SIGNAL_LOST_AFTER_MS is 10 update intervals and stays below MAX_FIX_AGE_MS.
     */
    companion object {
        // High accuracy, fast interval.
        const val UPDATE_INTERVAL_MS = 2_000L

        /**
         * A fix older than this is treated as dead (matches the one-shot
         * request's max fix age).
         */
        const val MAX_FIX_AGE_MS = 30_000L

        /**
         * No fix for this long means the signal is gone.
         */
        private const val SIGNAL_LOST_AFTER_MS = 20_000L
    }
}
