// Stands in for CameraX's CameraEffect (camera-core): an effect on the streams it targets.
package androidx.camera.core

/** The base of effects, with the streams they apply to. */
open class CameraEffect protected constructor(internal val targets: Int) {
    companion object {
        const val VIDEO_CAPTURE = 2
    }
}
