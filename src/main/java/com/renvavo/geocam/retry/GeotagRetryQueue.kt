package com.renvavo.geocam.retry

import android.location.Location
import android.util.Log
import com.renvavo.geocam.media.GeoFix
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.GeoTagFinalizer
import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.media.MediaRepository
import com.renvavo.geocam.location.LocationState
import com.renvavo.geocam.location.LocationTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Retries geotagging of media items that are still PENDING in the repository.
 *
 * A fix is accepted for item T if its timestamp lies in
 *   [T - EARLY_TOLERANCE, T + RETRY_WINDOW].
 * Items past the window are finalized without a fix so they stop being retried.
 */
class GeotagRetryQueue(
    private val scope: CoroutineScope,
    private val repository: MediaRepository,
    private val tracker: LocationTracker,
    private val finalizer: GeoTagFinalizer,
) {
    private var started = false

    /** Wakes the backoff worker when a new item is enqueued. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    // One drain at a time: the collector and the worker both drain or expire items,
    // so their finalizer calls are serialized.
    private val drainLock = Mutex()

    /** Items in the repository that still wait for a fix. */
    internal fun pending(): List<MediaItem> =
        repository.items.value.filter { it.status == GeoStatus.PENDING }

    /**
     * Start watching for retry opportunities. Idempotent. Everything runs in
     * [scope].
     *
     *  - A collector drains whenever the tracker's state carries a location.
     *  - A backoff worker finalizes expired items and, while items remain
     *    pending, repeatedly requests a fix with exponential backoff
     *    (5s → 10s → 20s → 40s → 60s, repeating) until the list empties.
     */
    fun start() {
        if (started) return
        started = true

        // Drain on location state updates.
        scope.launch {
            tracker.state.collect { state ->
                val location = (state as? LocationState.Fix)?.location
                if (location != null) drain(location)
            }
        }

        // Backoff retry worker: finalize expired items, then while any remain
        // pending, request a fix and sleep with doubling backoff.
        scope.launch {
            var backoff = BASE_BACKOFF_MS
            while (true) {
                val pending = pending()
                if (pending.isEmpty()) {
                    wake.receive()
                    // An idle period resets the backoff, so newly enqueued items start at 5s.
                    backoff = BASE_BACKOFF_MS
                } else {
                    expireOld()
                    tracker.requestSingleFix()?.let { drain(it) }
                    // Re-checked after the drain so an emptied list does not sleep. The next loop
                    // then blocks on wake instead.
                    if (pending().isNotEmpty()) {
                        // Sleep for the backoff, or less if an enqueue wakes the worker.
                        withTimeoutOrNull(backoff) { wake.receive() }
                        // Doubles even after an early wake. Sequence: 5s, 10s, 20s, 40s, then 80s
                        // is capped to 60s and stays there.
                        backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                    }
                }
            }
        }
    }

    /**
     * A new item was just enqueued. Wakes the backoff worker so it retries
     * right away rather than waiting out the current backoff delay.
     */
    fun notifyEnqueued() {
        // The conflated channel holds at most one signal, so repeated enqueues collapse into a
        // single wake.
        wake.trySend(Unit)
    }

    internal suspend fun drain(location: Location) {
        drainLock.withLock {
            for (item in pending()) {
                try {
                    when {
                        // Window bounds are inclusive. For capture time 100_000 ms, fixes stamped
                        // 70_000 through 400_000 ms are accepted.
                        location.time >= item.captureTimeMs - EARLY_TOLERANCE_MS &&
                            location.time <= item.captureTimeMs + RETRY_WINDOW_MS -> {
                            // Negative for a fix taken before capture; integer division truncates
                            // toward zero, so -12_500 ms logs as -12s.
                            val lateSecs = (location.time - item.captureTimeMs) / 1000
                            Log.i(TAG, "Late fix for ${item.id} (+${lateSecs}s)")
                            finalizer.finalizeWithFix(item, GeoFix.from(location, true))
                        }
                        // Reached only when the fix falls outside the window. Expiry is judged
                        // against the current clock, not the fix time.
                        expired(item) -> finalizer.finalizeWithoutFix(item)
                    }
                } catch (e: Exception) {
                    // The item stays PENDING, so a later drain or worker pass tries it again.
                    Log.w(TAG, "Finalizing ${item.id} failed; will retry", e)
                }
            }
        }
    }

    private suspend fun expireOld() {
        drainLock.withLock {
            // Failures are swallowed; an item that fails stays pending and is retried on the next
            // pass.
            pending().filter { expired(it) }.forEach { item ->
                runCatching { finalizer.finalizeWithoutFix(item) }
            }
        }
    }

    private fun expired(item: MediaItem): Boolean =
        System.currentTimeMillis() - item.captureTimeMs > RETRY_WINDOW_MS

    companion object {
        private const val TAG = "GeotagRetryQueue"
        /** How long after capture a fix may still stamp the item. */
        const val RETRY_WINDOW_MS = 5 * 60 * 1000L
        /** A fix this long before capture is still accepted. */
        private const val EARLY_TOLERANCE_MS = 30 * 1000L
        /** Initial / reset backoff between fix requests while items remain pending. */
        private const val BASE_BACKOFF_MS = 5_000L
        /** Backoff ceiling: 5s → 10s → 20s → 40s → 60s, repeating while pending. */
        private const val MAX_BACKOFF_MS = 60_000L
    }
}
