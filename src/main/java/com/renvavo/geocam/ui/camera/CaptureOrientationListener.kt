/*
 * Turns sensor orientation angles into a target rotation for the activity's capture controller,
 * and ignores readings that arrive before that controller exists.
 */
package com.renvavo.geocam.ui.camera

import android.view.OrientationEventListener
import android.view.Surface

class CaptureOrientationListener(private val activity: CameraActivity) : OrientationEventListener(activity) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // capture is set up later than this listener and may not exist yet
        val controller = try {
            activity.capture
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        // Each band is centred on a right angle: 100 degrees falls in 45..134 and gives
        // ROTATION_270, while 330 and 20 both give ROTATION_0.
        controller.setTargetRotation(
            when (orientation) {
                in 45 until 135 -> Surface.ROTATION_270
                in 135 until 225 -> Surface.ROTATION_180
                in 225 until 315 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            },
        )
    }
}
