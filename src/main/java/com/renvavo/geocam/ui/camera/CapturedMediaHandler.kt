package com.renvavo.geocam.ui.camera

import com.renvavo.geocam.media.GeoFix
import com.renvavo.geocam.media.MediaItem
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Finishes a capture: places the file, stores the item, then finalizes it or queues it for retry.
 */
class CapturedMediaHandler(
    private val raw: File?,
    private val destination: File,
    private val activity: CameraActivity,
    private val item: MediaItem,
    private val fix: GeoFix?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Copied before upsert, so the item's file exists once it is listed. An existing
        // destination is replaced.
        raw?.copyTo(destination, overwrite = true)
        activity.app.repository.upsert(item)
        // Without a fix the item stays pending and is picked up by the retry queue
        if (fix != null) {
            activity.app.finalizer.finalizeWithFix(item, fix)
        } else {
            activity.app.retryQueue.notifyEnqueued()
        }
    }
}
