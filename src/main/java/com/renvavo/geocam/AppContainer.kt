/*
 * Builds the app's shared services once and wires them together through constructor arguments. The
 * same map renderer goes to both the photo stamper and the finalizer. The repository, location
 * tracker and finalizer are handed to the retry queue, which runs in a process-wide scope. start
 * launches a coroutine that loads the repository and only then starts the retry queue.
 */
package com.renvavo.geocam

import android.content.Context
import com.renvavo.geocam.geocode.AddressResolver
import com.renvavo.geocam.location.LocationTracker
import com.renvavo.geocam.map.TileMapRenderer
import com.renvavo.geocam.media.GeoTagFinalizer
import com.renvavo.geocam.media.MediaPublisher
import com.renvavo.geocam.media.MediaRepository
import com.renvavo.geocam.retry.GeotagRetryQueue
import com.renvavo.geocam.stamp.PhotoStamper
import com.renvavo.geocam.weather.WeatherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manual dependency container. Created once in [GeoCamApp.onCreate].
 */
class AppContainer(context: Context) {

    /** Process-lifetime scope for the retry queue / repository loading. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val locationTracker = LocationTracker(context)
    val addressResolver = AddressResolver(context)
    val mapRenderer = TileMapRenderer(context)
    val weatherProvider = WeatherProvider()
    private val photoStamper = PhotoStamper(context, mapRenderer)
    val repository = MediaRepository(context)
    private val publisher = MediaPublisher(context)

    val finalizer = GeoTagFinalizer(
        repository = repository,
        addressResolver = addressResolver,
        weatherProvider = weatherProvider,
        mapRenderer = mapRenderer,
        stamper = photoStamper,
        publisher = publisher,
    )

    val retryQueue = GeotagRetryQueue(
        scope = appScope,
        repository = repository,
        tracker = locationTracker,
        finalizer = finalizer,
    )

    fun start() {
        // launch returns at once, so the caller is not blocked by loading; thanks to the
        // SupervisorJob, a failure here does not cancel other coroutines in appScope.
        appScope.launch {
            repository.load()
            // Persisted media is loaded before the retry queue starts.
            retryQueue.start()
        }
    }
}
