// Stands in for CameraX's ImageCaptureException (camera-core): why a photo was not saved.
package androidx.camera.core

/** A failed capture and its cause. */
class ImageCaptureException internal constructor(message: String, cause: Throwable) : Exception(message, cause)
