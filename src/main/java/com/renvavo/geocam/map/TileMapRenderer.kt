package com.renvavo.geocam.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.graphics.createBitmap
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Renders an OpenStreetMap-based location map with a pin and optional
 * GPS-accuracy circle as an Android [Bitmap]. [MapSnapshotter] rasterizes
 * tiles off-screen.
 *
 * Calls [MapLibre.getInstance] on first use and serializes renders.
 * [render] returns null when the snapshot times out.
 */
class TileMapRenderer(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The mutex also guards the shared Paints, because drawAttribution rewrites
     * attributionText.textSize on every call.
     */
    private val lock = Mutex()

    @Volatile
    private var initialised = false

    /**
     * Snapshots a tile map centered on [latitude]/[longitude] and returns it
     * as a ready-to-draw Bitmap ([sizePx] square), or null if the snapshot
     * times out. Safe to call from any thread.
     *
     * [accuracyM] draws a GPS-accuracy circle; [zoom] is the requested map zoom
     * level (converted internally to MapLibre's fractional zoom); [sizePx]
     * controls output resolution.
     */
    suspend fun render(
        latitude: Double,
        longitude: Double,
        accuracyM: Float?,
        sizePx: Int,
        zoom: Int = DEFAULT_ZOOM,
    ): Bitmap? = lock.withLock {
        // Clamping keeps the latitude inside Mercator's range for both the camera and the cos()
        // used for the circle scale.
        val lat = latitude.coerceIn(-MAX_LAT, MAX_LAT)
        // Below 200 px the ratio stays at 1, and above 800 px it stays at 4. For example, sizePx
        // 100 gives ratio 1 and a 100 px snapshot at mlZoom 15.
        val pixelRatio = (sizePx / LOGICAL_PX).coerceIn(1f, 4f)

        // Convert the requested zoom to MapLibre's zoom, compensating for the
        // pixel ratio.
        val mlZoom = zoom - 1.0 - ln(pixelRatio.toDouble()) / ln(2.0)

        // Logical snapshot size, at least 1.
        val snapSize = max(1, (sizePx / pixelRatio).roundToInt())

        // On timeout the snapshotter is cancelled and render returns null. A snapshot error throws
        // IllegalStateException instead.
        val mapBitmap = withTimeoutOrNull(TIMEOUT_MS) {
            snapshot(lat, longitude, mlZoom, pixelRatio, snapSize)
        } ?: return null

        withContext(Dispatchers.Default) {
            val out = createBitmap(sizePx, sizePx)
            val canvas = Canvas(out)
            val dst = Rect(0, 0, sizePx, sizePx)
            // This stretches the snapshot to exactly sizePx, which absorbs the rounding from
            // snapSize.
            canvas.drawBitmap(mapBitmap, null, dst, null)

            // Draw accuracy circle — geographic distance to pixel conversion.
            if (accuracyM != null && accuracyM > 0f) {
                // This is 256 px Web Mercator metres per pixel at the equator, scaled by cos(lat)
                // and the requested zoom. At lat 0 and zoom 16 it is about 2.39 m/px, so a 10 m
                // accuracy draws a radius of about 4.2 px. At lat 60 it is about 1.19 m/px.
                val metersPerPx = 156543.03392 * cos(Math.toRadians(lat)) /
                    (2.0.pow(zoom))
                val radiusPx = (accuracyM / metersPerPx).toFloat()
                canvas.drawCircle(sizePx / 2f, sizePx / 2f, radiusPx, accuracyFill)
                canvas.drawCircle(sizePx / 2f, sizePx / 2f, radiusPx, accuracyStroke)
            }

            // Draw location pin.
            drawPin(canvas, sizePx / 2f, sizePx / 2f, sizePx * 0.05f)

            drawAttribution(canvas, sizePx)

            out
        }
    }

    private suspend fun snapshot(
        lat: Double,
        lng: Double,
        mlZoom: Double,
        pixelRatio: Float,
        snapSize: Int,
    ): Bitmap = withContext(Dispatchers.Main) {
        // This flag is only read and written on Main, so MapLibre is set up once before the first
        // MapSnapshotter is built.
        if (!initialised) {
            MapLibre.getInstance(appContext)
            initialised = true
        }
        suspendCancellableCoroutine { cont ->
            val style = Style.Builder().fromUri(STYLE_URL)
            val options = MapSnapshotter.Options(snapSize, snapSize)
                .withStyleBuilder(style)
                .withCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(lat, lng))
                        .zoom(min(mlZoom, 20.0))
                        .build(),
                )
                .withPixelRatio(pixelRatio)
                .withLogo(false)
            val snapshotter = MapSnapshotter(appContext, options)
            cont.invokeOnCancellation { snapshotter.cancel() }
            // The isCompleted check drops a result that arrives after cancellation.
            snapshotter.start(
                { snapshot ->
                    if (!cont.isCompleted) cont.resume(snapshot.bitmap)
                },
                // withLock releases the render mutex when this throws, so the next render
                // starts clean
                { error -> cont.resumeWithException(IllegalStateException(error)) },
            )
        }
    }

    private fun drawPin(canvas: Canvas, x: Float, y: Float, r: Float) {
        // Shadow beneath pin.
        canvas.drawOval(RectF(x - r * 0.5f, y - r * 0.18f, x + r * 0.5f, y + r * 0.18f), pinShadow)

        // The head centre sits 1.9r above the tip, so the tip marks the exact map centre. The line
        // ends at the point at 145°, where the 250° arc starts, and the arc ends at 35°. close()
        // then returns to the tip.
        val cy = y - r * 1.9f
        val pin = Path().apply {
            moveTo(x, y)
            lineTo(x - r * 0.82f, cy + r * 0.58f)
            arcTo(RectF(x - r, cy - r, x + r, cy + r), 145f, 250f, false)
            close()
        }
        canvas.drawPath(pin, pinPaint)
        canvas.drawCircle(x, cy, r * 0.38f, pinDot)
    }

    private fun drawAttribution(canvas: Canvas, sizePx: Int) {
        // Scale text to fit: base size adjusted so the whole string fits
        // within the image at small tile sizes.
        attributionText.textSize = max(9f, sizePx * 0.045f)
        // The 8 px matches the 2 × 4 px padding below, so the background box never exceeds the
        // image width.
        val maxWidth = sizePx - 8f
        val rawWidth = attributionText.measureText(ATTRIBUTION)
        if (rawWidth > maxWidth) {
            attributionText.textSize *= (maxWidth / rawWidth)
        }

        val padding = 4f
        val textWidth = attributionText.measureText(ATTRIBUTION) + padding * 2
        val textHeight = attributionText.textSize + padding
        val rect = RectF(
            sizePx - textWidth,
            sizePx - textHeight,
            sizePx.toFloat(),
            sizePx.toFloat(),
        )
        canvas.drawRect(rect, attributionBg)
        canvas.drawText(
            ATTRIBUTION,
            sizePx - textWidth + padding,
            sizePx - padding - attributionText.descent() / 2,
            attributionText,
        )
    }

    /**
     * Renders the map with [render] and writes it to [out]. Returns false when
     * no map could be rendered.
     */
    suspend fun renderToFile(
        latitude: Double,
        longitude: Double,
        accuracyM: Float?,
        sizePx: Int,
        out: File,
    ): Boolean {
        // This always uses DEFAULT_ZOOM. It returns false only on timeout, and snapshot errors
        // propagate.
        val bmp = render(latitude, longitude, accuracyM, sizePx) ?: return false
        return withContext(Dispatchers.IO) {
            out.outputStream().use { stream ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
        }
    }

    private val accuracyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x332196F3
    }
    private val accuracyStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x992196F3.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() }
    private val pinDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val pinShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000 }
    private val attributionBg = Paint().apply { color = 0xB3FFFFFF.toInt() }
    private val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF333333.toInt() }

    companion object {
        // OpenFreeMap "Liberty" vector style.
        const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

        // Mercator projection hard limit.
        private const val MAX_LAT = 85.05112878

        // Max wait for MapLibre to produce a map frame.
        private const val TIMEOUT_MS = 15_000L

        // Reference logical pixel size used to compute pixelRatio.
        private const val LOGICAL_PX = 200f

        // Default map zoom level for location photos.
        const val DEFAULT_ZOOM = 16

        /** Tile-source attribution text. */
        const val ATTRIBUTION = "© OpenMapTiles © OpenStreetMap"
    }
}
