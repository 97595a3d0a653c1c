// Stands in for CameraX's Preview and SurfaceRequest (camera-core): once bound, the preview
// asks its surface provider for a surface to show the stream on.
package androidx.camera.core

/** The live stream for a viewfinder. */
class Preview private constructor() : UseCase() {
    internal var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
    }

    /** Gives the preview a surface when it asks for one. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build() = Preview()
    }
}

/** A bound preview's request for a surface. */
class SurfaceRequest internal constructor()
