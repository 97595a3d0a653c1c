/*
 * Binds the camera screen to two app-wide flows, each collected in its own coroutine launched in
 * the given scope so both run side by side. Location state redraws the stamp overlay and can
 * trigger a single prompt to enable location services. The media list updates the pending badge
 * and the gallery button thumbnail.
 */
package com.renvavo.geocam.ui.camera

import androidx.core.view.isVisible
import coil.load
import coil.transform.CircleCropTransformation
import com.renvavo.geocam.R
import com.renvavo.geocam.location.LocationState
import com.renvavo.geocam.media.GeoStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CameraStateObserver(private val activity: CameraActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            activity.app.locationTracker.state.collect { location ->
                activity.stamp.render(location)
                // Ask only once per activity to turn location services on
                if (location is LocationState.ServicesOff &&
                    !activity.autoPromptedLocationSettings
                ) {
                    // The flag is set before prompting, so a later ServicesOff emission while the
                    // prompt is open does not prompt again.
                    activity.autoPromptedLocationSettings = true
                    activity.promptEnableLocationServices()
                }
            }
        }
        scope.launch {
            activity.app.repository.items.collect { items ->
                val pending = items.count { it.status == GeoStatus.PENDING }
                // With two PENDING items the badge shows 2; with zero it is hidden, though its
                // text is still updated.
                activity.b.pendingBadge.isVisible = pending > 0
                activity.b.pendingBadge.text = activity.getString(R.string.pending_badge, pending)

                // Show the newest item as a round thumbnail on the gallery button
                val latest = items.firstOrNull()
                if (latest != null) {
                    // Padding is cleared so the circle-cropped thumbnail fills the button; with an
                    // empty list the button keeps its current look.
                    activity.b.galleryButton.setPadding(0, 0, 0, 0)
                    activity.b.galleryButton.load(activity.app.repository.fileOf(latest)) {
                        transformations(CircleCropTransformation())
                    }
                }
            }
        }
    }
}
