// Stands in for CameraX's ImageCapture (camera-core): a picture is a plain JPEG frame of a
// fixed size, upright for the target rotation, saved to the given file.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Surface
import java.io.File
import java.util.concurrent.Executor

/** Takes pictures. */
class ImageCapture private constructor() : UseCase() {
    private var rotation = Surface.ROTATION_0

    fun setTargetRotation(rotation: Int) {
        this.rotation = rotation
    }

    /** Writes the frame to the options' file and reports on [executor]. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        val upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        val frame = Bitmap.createBitmap(if (upright) SHORT else LONG, if (upright) LONG else SHORT, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GRAY)
        val saved = runCatching { outputFileOptions.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        executor.execute {
            saved.onSuccess { imageSavedCallback.onImageSaved(OutputFileResults()) }
                .onFailure { imageSavedCallback.onError(ImageCaptureException("Cannot save the picture", it)) }
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }

    /** Where a picture goes. */
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    /** A saved picture. */
    class OutputFileResults internal constructor()

    /** Hears whether a picture was saved. */
    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    private companion object {
        const val LONG = 1280
        const val SHORT = 960
    }
}
