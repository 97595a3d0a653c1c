// Stands in for MapLibre's snapshotter, whose native renderer cannot run here: a snapshot is
// a plain bitmap of the asked size times the pixel ratio, without tiles, on the main looper.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.core.graphics.createBitmap
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.Style

/** Renders one map image off-screen as [options] describe it. */
class MapSnapshotter(context: Context, private val options: Options) {

    /** The snapshot's size in logical pixels, its style, camera, pixel ratio and logo. */
    class Options(val width: Int, val height: Int) {
        var pixelRatio = 1f
            private set

        fun withStyleBuilder(builder: Style.Builder) = this

        fun withCameraPosition(position: CameraPosition) = this

        fun withPixelRatio(ratio: Float) = apply { pixelRatio = ratio }

        fun withLogo(enabled: Boolean) = this
    }

    /** Receives the finished snapshot. */
    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    /** Receives a failure's message. */
    fun interface ErrorHandler {
        fun onError(error: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /** Renders on the main looper and hands the snapshot to [callback]. */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler?) {
        val render = Runnable {
            val bitmap = createBitmap(
                (options.width * options.pixelRatio).roundToInt(),
                (options.height * options.pixelRatio).roundToInt(),
            )
            bitmap.eraseColor(LAND)
            callback.onSnapshotReady(MapSnapshot(bitmap))
        }
        pending = render
        handler.post(render)
    }

    /** Drops a snapshot not yet delivered. */
    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
    }

    private companion object {
        // The map's background where no tiles are drawn.
        const val LAND = 0xFFF2EFE9.toInt()
    }
}

/** A finished snapshot. */
class MapSnapshot internal constructor(val bitmap: Bitmap)
