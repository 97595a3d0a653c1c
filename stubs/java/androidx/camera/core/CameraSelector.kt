// Stands in for CameraX's CameraSelector (camera-core): picks the stand-in device's back or
// front camera.
package androidx.camera.core

/** One of the device's cameras, told apart by identity. */
class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}
