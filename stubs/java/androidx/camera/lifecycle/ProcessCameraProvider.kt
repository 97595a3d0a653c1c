// Stands in for CameraX's ProcessCameraProvider (camera-lifecycle): binds use cases and their
// effects to a camera of the stand-in device until the lifecycle ends.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.Done
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.effects.OverlayEffect
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** The device's cameras for this process. */
class ProcessCameraProvider private constructor() {
    private var bound = emptyList<UseCase>()

    /** Opens the selected camera for the group's use cases, the overlay effect on the video's frames. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        val overlay = useCaseGroup.effects.find { it.targets and CameraEffect.VIDEO_CAPTURE != 0 } as OverlayEffect?
        for (useCase in useCaseGroup.useCases) when (useCase) {
            is Preview -> useCase.provider?.onSurfaceRequested(SurfaceRequest())
            is VideoCapture<*> -> (useCase.output as? Recorder)?.effect = overlay
        }
        bound = bound + useCaseGroup.useCases
        lifecycleOwner.lifecycle.addObserver(
            LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unbind(useCaseGroup.useCases) },
        )
        return Camera(if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) FRONT_MAX_ZOOM else BACK_MAX_ZOOM)
    }

    /** Detaches every bound use case from the camera. */
    fun unbindAll() = unbind(bound)

    private fun unbind(useCases: List<UseCase>) {
        for (useCase in useCases) ((useCase as? VideoCapture<*>)?.output as? Recorder)?.effect = null
        bound = bound - useCases.toSet()
    }

    companion object {
        private const val BACK_MAX_ZOOM = 10f
        private const val FRONT_MAX_ZOOM = 4f
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }
}
