package com.renvavo.geocam.stamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.camera.core.CameraEffect
import androidx.camera.effects.Frame
import androidx.camera.effects.OverlayEffect

/**
 * Draws the location bar into recorded video frames via CameraX's OverlayEffect on a
 * background Handler, so it is baked into the file. Same renderer as the live bar.
 *
 * The drawable region is the frame's true upright size (handles portrait rotation),
 * and the canvas is rotated so we always draw upright.
 */
class VideoStampEffect(
    context: Context,
    private val source: () -> Pair<StampData, Bitmap?>,
) {
    private val renderer = StampRenderer(context)
    /**
     * The thread starts here and runs until release().
     */
    private val thread = HandlerThread("video-stamp").apply { start() }

    private val unrotate = Matrix()
    private val rect = RectF()

    val effect = OverlayEffect(CameraEffect.VIDEO_CAPTURE, 0, Handler(thread.looper)) {
        Log.w("VideoStampEffect", "Overlay error", it)
    }.apply {
        // The listener returns true so every frame is kept with its overlay.
        setOnDrawListener { frame -> draw(frame); true }
    }

    private fun draw(frame: Frame) {
        val canvas = frame.overlayCanvas
        // Clears the previous frame's overlay before drawing the new one.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val rot = frame.rotationDegrees
        val bw = frame.size.width
        val bh = frame.size.height
        // For example, a 1920×1080 buffer at 90° is drawn as a 1080×1920 upright frame.
        val uw = if (rot % 180 == 0) bw else bh   // frame width/height as displayed
        val uh = if (rot % 180 == 0) bh else bw

        // Map upright coordinates onto the buffer (rotate by -rot, translate into view).
        unrotate.reset()
        unrotate.postRotate(-rot.toFloat())
        rect.set(0f, 0f, uw.toFloat(), uh.toFloat())
        unrotate.mapRect(rect)
        // Rotating by −rot moves the upright rectangle into negative coordinates, so it is shifted
        // back to the buffer origin.
        unrotate.postTranslate(-rect.left, -rect.top)

        // source is called on the video-stamp thread once per frame.
        val (data, map) = source()
        canvas.save()
        canvas.concat(unrotate)
        renderer.drawOnImage(canvas, uw, uh, data, System.currentTimeMillis(), map)
        canvas.restore()
    }

    fun release() {
        effect.close()
        // The effect is closed before its handler thread is stopped.
        thread.quitSafely()
    }
}
