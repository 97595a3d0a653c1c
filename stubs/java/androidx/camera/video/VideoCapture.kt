// Stands in for CameraX's VideoCapture and VideoOutput (camera-video): the use case that feeds
// the camera's frames to its output.
package androidx.camera.video

import androidx.camera.core.UseCase

/** Where video frames go. */
interface VideoOutput

/** Records video into [output]. */
class VideoCapture<T : VideoOutput> private constructor(val output: T) : UseCase() {
    companion object {
        @JvmStatic
        fun <T : VideoOutput> withOutput(videoOutput: T) = VideoCapture(videoOutput)
    }
}
