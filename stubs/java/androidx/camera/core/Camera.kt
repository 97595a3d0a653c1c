// Stands in for CameraX's Camera, CameraControl, CameraInfo and ZoomState (camera-core): an
// opened camera whose zoom ratio, kept within its range, is published as a ZoomState.
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** A camera bound by the provider, zoomable from 1× to [maxZoomRatio]. */
class Camera internal constructor(maxZoomRatio: Float) {
    val cameraInfo = CameraInfo(maxZoomRatio)
    val cameraControl = CameraControl(cameraInfo)
}

/** The camera's state. */
class CameraInfo internal constructor(maxZoomRatio: Float) {
    internal val zoom = MutableLiveData(ZoomState(1f, 1f, maxZoomRatio))
    val zoomState: LiveData<ZoomState> get() = zoom
}

/** Zoom and focus of the camera. */
class CameraControl internal constructor(private val info: CameraInfo) {

    fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        val z = info.zoom.value!!
        info.zoom.value = ZoomState(ratio.coerceIn(z.minZoomRatio, z.maxZoomRatio), z.minZoomRatio, z.maxZoomRatio)
        return Done(null)
    }

    /** The stand-in's lens has a fixed focus: metering [action] succeeds at once. */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        Done(FocusMeteringResult())
}

/** The zoom ratio and the range it may take. */
class ZoomState internal constructor(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

/** A future that is done at once with [value]. */
internal class Done<V>(private val value: V?) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get(): V? = value
    override fun get(timeout: Long, unit: TimeUnit): V? = value
}
