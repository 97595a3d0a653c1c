// Stands in for OverlayEffect of androidx.camera.effects, which is not served: the camera
// stand-in hands it frames, drawn by its listener on its handler.
package androidx.camera.effects

import android.os.Handler
import androidx.arch.core.util.Function
import androidx.camera.core.CameraEffect
import androidx.core.util.Consumer

/** Draws an overlay into the frames of [targets]; failures of the drawing go to [errorListener]. */
class OverlayEffect(
    targets: Int,
    queueDepth: Int,
    internal val handler: Handler,
    private val errorListener: Consumer<Throwable>,
) : CameraEffect(targets) {
    @Volatile private var onDraw: Function<Frame, Boolean>? = null

    fun setOnDrawListener(onDrawListener: Function<Frame, Boolean>) {
        onDraw = onDrawListener
    }

    /** No more frames are drawn. */
    fun close() {
        onDraw = null
    }

    internal fun drawFrame(frame: Frame) {
        runCatching { onDraw?.apply(frame) }.onFailure(errorListener::accept)
    }
}
