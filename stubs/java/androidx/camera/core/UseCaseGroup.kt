// Stands in for CameraX's UseCase and UseCaseGroup (camera-core): use cases bound together
// with the effects on their streams.
package androidx.camera.core

/** A use of the camera: preview, photo or video. */
abstract class UseCase

/** Use cases and effects to bind at once. */
class UseCaseGroup private constructor(internal val useCases: List<UseCase>, internal val effects: List<CameraEffect>) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        private val effects = mutableListOf<CameraEffect>()

        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun addEffect(cameraEffect: CameraEffect) = apply { effects += cameraEffect }
        /**
         * Allows an empty group, which CameraX rejects.
         */
        fun build() = UseCaseGroup(useCases, effects)
    }
}
