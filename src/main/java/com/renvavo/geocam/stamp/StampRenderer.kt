package com.renvavo.geocam.stamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.renvavo.geocam.R
import com.renvavo.geocam.sensors.HeadingProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Draws the location stamp — a dark rounded box with a square map tile on the left
 * and date/coordinates/address text on the right.
 *
 * All geometry is expressed in multiples of a [StampLayout.unit] scale value so the
 * identical stamp renders at any size. Title and address are wrapped with
 * [StaticLayout] inside a [StampLayout], so the preview's measured height matches
 * the height actually drawn.
 */
class StampRenderer(context: Context) {

    /**
     * Pre-measured layout for one stamp width and content. Text measurement depends
     * only on the content and width, so one of these is cached and reused every frame.
     */
    class StampLayout(
        val width: Int,
        val height: Int,
        val unit: Float,
        val mapRect: RectF,
        val textLeft: Float,
        val textTop: Float,
        val textWidth: Int,
        val title: StaticLayout,
        val address: StaticLayout?,
        val coordsLine: String?,
        val altLine: String?,
        val bodyLineHeight: Float,
    )

    /**
     * One-entry cache keyed on the (width, data) pair compared with ==. A different width or
     * content replaces the previous entry.
     */
    private var cacheKey: Any? = null
    private var cached: StampLayout? = null

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xA6000000.toInt() }
    private val mapBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A2E35.toInt() }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2FFFFFF.toInt() }
    private val clipPath = Path()

    private val icSun = icon(context, R.drawable.ic_w_sunny)
    private val icCloud = icon(context, R.drawable.ic_w_cloud)
    private val icWind = icon(context, R.drawable.ic_w_wind)
    private val icDrop = icon(context, R.drawable.ic_w_drop)
    private val icCompass = icon(context, R.drawable.ic_w_compass)
    private val icMap = icon(context, R.drawable.ic_map)

    /**
     * SimpleDateFormat and the paints are mutable state, so one renderer instance must stay on one
     * thread. The view and the video effect each create their own.
     */
    private val dateFormat = SimpleDateFormat("EEE, dd/MM/yyyy, HH:mm:ss", Locale.getDefault())

    /** Edge length of the map tile for a stamp drawn onto an image of the given width. */
    fun mapSizeForImage(imageWidth: Int): Int = (imageWidth * MAP / IMAGE_U).roundToInt()

    /** Edge length of the in-box map tile for a given preview box width. */
    fun mapSizeForBox(boxWidth: Int): Int = (boxWidth * MAP / BOX_U).roundToInt()

    /** Computes (and caches) the measured layout for a given stamp width + content. */
    fun layout(boxWidth: Int, data: StampData): StampLayout {
        val key = boxWidth to data
        // Only the date line depends on the time, and it is not part of the key, so per-frame
        // redraws reuse the same layout.
        if (key == cacheKey) cached?.let { return it }

        // For example, a 344 px box gives u = 1 and a 688 px box gives u = 2.
        val u = boxWidth / BOX_U
        // StaticLayout measures with the paints' current text size, so the sizes must be applied
        // before building.
        applyTextSizes(u)

        // Text starts at (8 + 84 + 10)u = 102u, leaving boxWidth − 110u (234 px at u = 1). It is
        // clamped to at least 1 so StaticLayout never gets a zero or negative width.
        val textLeft = (PAD + MAP + GAP) * u
        val textWidth = max(1, (boxWidth - textLeft - PAD * u).toInt())

        val titleText = data.title ?: data.placeholder
            ?: (data.latitude?.let { coords(data) } ?: "Location unavailable")
        val title = staticLayout(titleText, titlePaint, textWidth, maxLines = 2)

        // A blank address, or one identical to the title, is dropped so the same text is not shown
        // twice.
        val address = data.address
            ?.takeIf { it.isNotBlank() && it != titleText }
            ?.let { staticLayout(it, bodyPaint, textWidth, maxLines = 3) }

        val coordsLine = if (data.hasLocation) coords(data) else null
        val altLine = listOfNotNull(
            data.altitudeM?.let { "Alt ${it.roundToInt()} m" },
            data.accuracyM?.let { "Accuracy ±${it.roundToInt()} m" },
        ).joinToString("  ·  ").ifEmpty { null }

        // This height sum must follow draw() line for line, with the same conditions and one
        // LINE_GAP before each line after the title. Otherwise text overflows the box or leaves a
        // gap.
        val line = bodyPaint.fontSpacing
        var h = title.height.toFloat()
        if (address != null) h += LINE_GAP * u + address.height
        h += LINE_GAP * u + line            // date line (always present)
        if (coordsLine != null) h += LINE_GAP * u + line
        if (altLine != null) h += LINE_GAP * u + line
        if (data.weather != null || data.headingDeg != null) h += LINE_GAP * u + line

        // The box is never shorter than the map tile plus padding, (84 + 16)u = 100u.
        val boxH = max((MAP + PAD * 2) * u, h + PAD * u * 2)
        // The map tile and the text block are each centred vertically in the box.
        val mapTop = (boxH - MAP * u) / 2f
        val mapRect = RectF(PAD * u, mapTop, (PAD + MAP) * u, mapTop + MAP * u)
        return StampLayout(
            width = boxWidth, height = boxH.roundToInt(), unit = u, mapRect = mapRect,
            textLeft = textLeft, textTop = (boxH - h) / 2f, textWidth = textWidth,
            title = title, address = address, coordsLine = coordsLine, altLine = altLine,
            bodyLineHeight = line,
        ).also {
            cacheKey = key
            cached = it
        }
    }

    /**
     * Draws the stamp as a full-width bar across the bottom of the image, inset by a
     * margin proportional to the image width.
     */
    fun drawOnImage(
        canvas: Canvas,
        imageWidth: Int,
        imageHeight: Int,
        data: StampData,
        timeMs: Long,
        map: Bitmap?,
    ) {
        // IMAGE_U − 2·MARGIN = 344 = BOX_U, so the bar's u equals imageWidth / 360. For example,
        // 1080 px gives a 24 px margin, a 1032 px bar and u = 3, so the tile is 252 px, matching
        // mapSizeForImage(1080).
        val margin = imageWidth * MARGIN / IMAGE_U
        val lay = layout((imageWidth - 2 * margin).roundToInt(), data)
        draw(canvas, margin, imageHeight - margin - lay.height, lay, data, timeMs, map)
    }

    /**
     * Draws the stamp at ([left],[top]) using a pre-computed [StampLayout].
     */
    fun draw(canvas: Canvas, left: Float, top: Float, lay: StampLayout, data: StampData, timeMs: Long, map: Bitmap?) {
        val u = lay.unit
        // A cached layout may have been built at another scale, so the paint sizes are reset for
        // this one.
        applyTextSizes(u)
        canvas.save()
        canvas.translate(left, top)
        canvas.drawRoundRect(0f, 0f, lay.width.toFloat(), lay.height.toFloat(), CORNER * u, CORNER * u, boxPaint)

        val mr = lay.mapRect
        // The rounded clip is saved and restored around the tile only, so the map bitmap gets the
        // same corners as the box.
        canvas.save()
        clipPath.reset()
        clipPath.addRoundRect(mr, CORNER * u, CORNER * u, Path.Direction.CW)
        canvas.clipPath(clipPath)
        canvas.drawRect(mr, mapBgPaint)
        // A recycled bitmap cannot be drawn. In that case, or with no map, a 28u placeholder icon
        // is centred in the tile.
        if (map != null && !map.isRecycled) canvas.drawBitmap(map, null, mr, bitmapPaint)
        else drawIcon(canvas, icMap, mr.centerX() - 14 * u, mr.centerY() - 14 * u, 28 * u)
        canvas.restore()

        val lineGap = LINE_GAP * u
        val x = lay.textLeft
        var y = lay.textTop

        canvas.save(); canvas.translate(x, y); lay.title.draw(canvas); canvas.restore()
        y += lay.title.height

        lay.address?.let {
            y += lineGap
            canvas.save(); canvas.translate(x, y); it.draw(canvas); canvas.restore()
            y += it.height
        }

        // The time uses the device zone with an explicit offset suffix, and the line is ellipsized
        // to the text width.
        y = line(canvas, "${dateFormat.format(Date(timeMs))} GMT ${utcOffset(timeMs)}", x, y + lineGap, lay)
        lay.coordsLine?.let { y = line(canvas, it, x, y + lineGap, lay) }
        lay.altLine?.let { y = line(canvas, it, x, y + lineGap, lay) }

        // This must match the condition in layout(), or the row would fall outside the measured
        // height.
        if (data.weather != null || data.headingDeg != null) {
            y += lineGap
            drawWeatherRow(canvas, data, x, y, lay)
        }
        canvas.restore()
    }

    private fun line(canvas: Canvas, text: String, x: Float, top: Float, lay: StampLayout): Float {
        val t = TextUtils.ellipsize(text, bodyPaint, lay.textWidth.toFloat(), TextUtils.TruncateAt.END)
        // Subtracting ascent, which is negative, turns the line top into a baseline. The caller
        // gets back the next line's top.
        canvas.drawText(t, 0, t.length, x, top - bodyPaint.ascent(), bodyPaint)
        return top + lay.bodyLineHeight
    }

    /** One row: [weather icon] temp  [wind] speed  [drop] humidity%  [compass] bearing. */
    private fun drawWeatherRow(canvas: Canvas, data: StampData, x0: Float, top: Float, lay: StampLayout) {
        val u = lay.unit
        val iconSize = ICON * u
        val items = mutableListOf<Pair<Drawable, String>>()
        data.weather?.let { w ->
            items += (if (w.isClear) icSun else icCloud) to String.format(Locale.US, "%.1f °C", w.temperatureC)
            items += icWind to String.format(Locale.US, "%.1f km/h", w.windKmh)
            items += icDrop to "${w.humidityPct}%"
        }
        data.headingDeg?.let { items += icCompass to HeadingProvider.format(it) }

        var x = x0
        val right = x0 + lay.textWidth
        val baseline = top - bodyPaint.ascent()
        // Icons are centred vertically within one body line.
        val iconTop = top + (lay.bodyLineHeight - iconSize) / 2f
        for ((icon, text) in items) {
            val w = iconSize + 3 * u + bodyPaint.measureText(text)
            // Items go in a fixed order, and the first one that doesn't fit ends the row. Later
            // items, such as the compass, are dropped rather than squeezed.
            if (x + w > right) break
            drawIcon(canvas, icon, x, iconTop, iconSize)
            canvas.drawText(text, x + iconSize + 3 * u, baseline, bodyPaint)
            x += w + 9 * u
        }
    }

    private fun applyTextSizes(u: Float) {
        titlePaint.textSize = TITLE * u
        bodyPaint.textSize = BODY * u
    }

    private fun staticLayout(text: String, paint: TextPaint, width: Int, maxLines: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .build()

    private fun coords(d: StampData): String =
        String.format(Locale.US, "Lat: %.6f, Long: %.6f", d.latitude, d.longitude)

    /** ±hh:mm offset of the device zone at the given time (DST-aware). */
    private fun utcOffset(atMs: Long): String {
        // getOffset returns milliseconds. For example, −12 600 000 ms gives −210 min, formatted as
        // "-03:30".
        val min = TimeZone.getDefault().getOffset(atMs) / 60000
        return String.format(Locale.US, "%s%02d:%02d",
            if (min < 0) "-" else "+", abs(min) / 60, abs(min) % 60)
    }

    /**
     * mutate() keeps the white tint from changing the drawable state shared with other users of
     * the same resource. A missing resource throws.
     */
    private fun icon(context: Context, res: Int): Drawable =
        ContextCompat.getDrawable(context, res)!!.mutate().apply { setTint(Color.WHITE) }

    private fun drawIcon(canvas: Canvas, d: Drawable, left: Float, top: Float, size: Float) {
        // Bounds are set on every draw because each drawable is reused at different positions.
        d.setBounds(left.roundToInt(), top.roundToInt(), (left + size).roundToInt(), (top + size).roundToInt())
        d.draw(canvas)
    }

    private companion object {
        // Layout geometry, in units of 1/BOX_U of the stamp's width.
        const val BOX_U = 344f     // preview stamp width, in units
        const val IMAGE_U = 360f   // image/video width, in units
        const val MAP = 84f
        const val PAD = 8f
        const val GAP = 10f
        const val MARGIN = 8f      // gap between the stamp and the frame edges in images/video
        const val CORNER = 6f

        // Type sizes, in units of u.
        const val TITLE = 15f
        const val BODY = 11.5f
        const val LINE_GAP = 2.5f
        const val ICON = 13f
    }
}
