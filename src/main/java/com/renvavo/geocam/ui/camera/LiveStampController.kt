/*
 * Keeps the camera screen's geo-stamp overlay current from location state updates and compass
 * ticks. Each LocationState goes through render, which colours the status chip and then either
 * feeds a location into onLocation or wipes the location-bound fields through clear. onLocation
 * starts gated background fetches for the mini-map, address and weather. Each result is stored in
 * a field, and publish rebuilds the StampData from all fields and pushes it with the map bitmap to
 * the overlay. snapshot hands out the same data and map, so a capture matches the viewfinder.
 */
package com.renvavo.geocam.ui.camera

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.renvavo.geocam.R
import com.renvavo.geocam.databinding.ActivityCameraBinding
import com.renvavo.geocam.geocode.AddressResolver
import com.renvavo.geocam.geocode.Place
import com.renvavo.geocam.location.LocationState
import com.renvavo.geocam.map.TileMapRenderer
import com.renvavo.geocam.sensors.HeadingProvider
import com.renvavo.geocam.stamp.StampData
import com.renvavo.geocam.util.Formatters
import com.renvavo.geocam.weather.Weather
import com.renvavo.geocam.weather.WeatherProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives the live geo-stamp overlay on the camera screen: status chip,
 * reverse-geocoded address, weather, compass heading, and a mini-map
 * thumbnail.
 *
 * Push-based onto the overlay, with two optimisations:
 *  - gating: map/address/weather refresh only after the fix moves
 *    (MAP_REFRESH_M etc.);
 *  - no in-flight stacking: a new request won't start while the previous
 *    one for that resource is still running.
 */
class LiveStampController(
    private val b: ActivityCameraBinding,
    private val scope: LifecycleCoroutineScope,
    private val addressResolver: AddressResolver,
    private val weatherProvider: WeatherProvider,
    private val mapRenderer: TileMapRenderer,
    private val heading: HeadingProvider,
) {
    private val ctx = b.root.context

    /** Latest composed overlay data — single source of truth for the
     *  viewfinder overlay and the capture stamp. */
    @Volatile private var data = StampData(placeholder = ctx.getString(R.string.overlay_searching))

    /** Latest mini-map bitmap (null = none). */
    @Volatile private var map: Bitmap? = null

    // Component state, baked into `data` as it changes.
    private var location: Location? = null
    private var place: Place? = null
    private var weather: Weather? = null
    /**
     * Seeded from the initial data so that a publish before any fix still shows the searching
     * text.
     */
    private var placeholder: String? = data.placeholder

    /**
     * Fix each resource was last requested for; null makes the next fix request it
     * unconditionally.
     */
    private var lastMapAt: Location? = null
    private var lastAddressAt: Location? = null
    private var lastWeatherAt: Location? = null
    /**
     * Used only to skip a new request while the previous one for the same resource is still
     * active.
     */
    private var mapJob: Job? = null
    private var addressJob: Job? = null
    private var weatherJob: Job? = null

    /** Current stamp + map, for composing a capture identical to the viewfinder. */
    fun snapshot(): Pair<StampData, Bitmap?> = data to map

    /**
     * Every heading emission republishes, so headingDeg follows the compass even when the location
     * does not change.
     */
    init {
        // Compass heading — redraw whenever it ticks.
        scope.launch { heading.heading.collect { publish() } }
    }

    /**
     * Distances in metres a fix must move from the last requested fix before that resource is
     * fetched again; a 25 m move refreshes the map but neither the address nor the weather.
     */
    private companion object {
        const val MAP_REFRESH_M = 10f
        const val ADDRESS_REFRESH_M = 30f
        const val WEATHER_REFRESH_M = 1_000f
    }

    fun render(state: LocationState) {
        renderStatusChip(state)

        when (state) {
            is LocationState.Fix -> onLocation(state.location)
            is LocationState.Lost -> state.lastKnown?.let(::onLocation)
                ?: clear(R.string.overlay_searching)
            LocationState.Searching -> clear(R.string.overlay_searching)
            LocationState.NoPermission,
            LocationState.ServicesOff -> clear(R.string.overlay_no_location)
        }

        // Fade (don't hide) while no live fix — keep showing the last stamp.
        b.geoOverlay.alpha = if (state is LocationState.Lost) 0.6f else 1f
    }

    private fun onLocation(loc: Location) {
        location = loc
        placeholder = null
        heading.updateLocation(loc)
        maybeRefreshMap(loc)
        maybeRefreshAddress(loc)
        maybeRefreshWeather(loc)
        publish()
    }

    private fun clear(placeholderRes: Int) {
        location = null
        place = null
        map = null
        placeholder = ctx.getString(placeholderRes)
        // Resetting the gates makes the next fix request the map, address and weather straight
        // away.
        lastMapAt = null
        lastAddressAt = null
        lastWeatherAt = null
        // Keep weather itself; it is only shown while there is a location.
        publish()
    }

    private fun publish() {
        val loc = location
        // Rebuilt whole from the component fields on every call; weather is dropped while location
        // is null, which is why clear can keep it.
        data = StampData(
            title = place?.title,
            address = place?.address,
            latitude = loc?.latitude,
            longitude = loc?.longitude,
            altitudeM = loc?.takeIf { it.hasAltitude() }?.altitude,
            accuracyM = loc?.takeIf { it.hasAccuracy() }?.accuracy,
            weather = loc?.let { weather },
            headingDeg = heading.heading.value,
            placeholder = placeholder,
        )
        b.geoOverlay.update(data, map)
    }

    private fun renderStatusChip(state: LocationState) {
        val (dotRes, textRes) = when (state) {
            is LocationState.Fix -> {
                // Accuracy shows as a formatted distance, or as ? when the fix reports none;
                // approximate fixes get the waiting colour instead of the ok colour.
                val m = if (state.location.hasAccuracy()) Formatters.distance(state.location.accuracy) else "?"
                if (state.approximate) R.color.status_wait to ctx.getString(R.string.status_fix_approx, m)
                else R.color.status_ok to ctx.getString(R.string.status_fix, m)
            }
            LocationState.Searching -> R.color.status_wait to ctx.getString(R.string.status_searching)
            is LocationState.Lost -> R.color.status_wait to ctx.getString(R.string.status_lost)
            LocationState.NoPermission -> R.color.status_error to ctx.getString(R.string.status_no_permission)
            LocationState.ServicesOff -> R.color.status_error to ctx.getString(R.string.status_services_off)
        }
        b.statusDot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, dotRes))
        b.statusText.text = textRes
    }

    /**
     * True when there is no previous fix or the move is at least the threshold: with 10 m, a 9.5 m
     * move gives false and a 10 m move gives true.
     */
    private fun movedEnough(prev: Location?, now: Location, metres: Float): Boolean =
        prev == null || prev.distanceTo(now) >= metres

    private fun maybeRefreshMap(loc: Location) {
        if (!movedEnough(lastMapAt, loc, MAP_REFRESH_M)) return
        // A fix rejected here leaves lastMapAt unchanged, so later fixes are still measured from
        // the running request's location.
        if (mapJob?.isActive == true) return
        lastMapAt = loc
        mapJob = scope.launch {
            val fetched = mapRenderer.render(
                loc.latitude, loc.longitude, loc.accuracy.takeIf { loc.hasAccuracy() }, b.geoOverlay.mapSizePx()
            )
            // A null bitmap keeps the previous map and clears the gate, so the next fix tries
            // again.
            if (fetched != null) { map = fetched; publish() } else lastMapAt = null
        }
    }

    private fun maybeRefreshAddress(loc: Location) {
        if (!movedEnough(lastAddressAt, loc, ADDRESS_REFRESH_M)) return
        if (addressJob?.isActive == true) return
        if (lastAddressAt == null) placeholder = null
        lastAddressAt = loc
        addressJob = scope.launch {
            val resolved = addressResolver.resolve(loc.latitude, loc.longitude)
            if (resolved != null) { place = resolved; publish() } else lastAddressAt = null
        }
    }

    private fun maybeRefreshWeather(loc: Location) {
        // Instant paint from cache.
        weatherProvider.cached(loc.latitude, loc.longitude)?.let { weather = it }
        // The cached value is taken on every fix, even when this gate returns early; the publish
        // at the end of onLocation shows it.
        if (!movedEnough(lastWeatherAt, loc, WEATHER_REFRESH_M)) return
        if (weatherJob?.isActive == true) return
        lastWeatherAt = loc
        weatherJob = scope.launch {
            val fetched = weatherProvider.current(loc.latitude, loc.longitude)
            if (fetched != null) { weather = fetched; publish() } else lastWeatherAt = null
        }
    }
}
