package com.renvavo.geocam.stamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Live on-screen preview of the stamp, drawn by the SAME [StampRenderer] used to
 * bake stamps into photos/videos, so the preview is exactly what gets saved —
 * down to the wrapped address text.
 */
class StampView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var map: Bitmap? = null
    private val renderer = StampRenderer(context)
    private var data: StampData = StampData(placeholder = "Finding your location…")

    /** [newData] drives text/weather; [newMap] is the bitmap drawn in the tile. */
    fun update(newData: StampData, newMap: Bitmap?) {
        data = newData
        map = newMap
        // Width 0 means the view is not measured yet. A relayout is requested only when the
        // content changes the stamp height.
        if (width > 0 && renderer.layout(width, newData).height != height) requestLayout()
        invalidate()
    }

    /** Edge length of the in-bar map tile for the current width (matches the renderer). */
    fun mapSizePx(): Int = renderer.mapSizeForBox(if (width > 0) width else resources.displayMetrics.widthPixels)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height always comes from the stamp content, whatever the parent offers.
        setMeasuredDimension(w, renderer.layout(w, data).height)
    }

    override fun onDraw(canvas: Canvas) {
        val now = System.currentTimeMillis()
        renderer.draw(canvas, 0f, 0f, renderer.layout(width, data), data, now, map)
        // Keep the second ticking on screen without redrawing 60 times a second.
        postInvalidateDelayed(1000L - (now % 1000L))
    }
}
