// Stands in for CameraX's focus metering (camera-core): a point normalised to the preview, the
// action metering it and its result.
package androidx.camera.core

/** A point on the preview as fractions of its width and height. */
class MeteringPoint internal constructor(internal val x: Float, internal val y: Float)

/** Turns view coordinates into [MeteringPoint]s for a view of the given size. */
open class MeteringPointFactory internal constructor(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

/** Focus and metering at one point. */
class FocusMeteringAction private constructor(internal val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        /**
         * No auto-cancel, unlike CameraX's 5 s default.
         */
        fun build() = FocusMeteringAction(point)
    }
}

/** The outcome of a [FocusMeteringAction]. */
class FocusMeteringResult internal constructor()
