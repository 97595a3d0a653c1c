// Stands in for Frame of androidx.camera.effects, which is not served: a frame whose overlay
// canvas draws into a bitmap of the video size.
package androidx.camera.effects

import android.graphics.Canvas
import android.util.Size

/** One frame to draw the overlay on, of [size] and turned by [rotationDegrees] from upright. */
class Frame internal constructor(val overlayCanvas: Canvas, val rotationDegrees: Int, val size: Size)
