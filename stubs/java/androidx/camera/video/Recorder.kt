// Stands in for CameraX's Recorder, PendingRecording and Recording (camera-video): a running
// recording hands frames to the bound overlay effect and, stopped, writes a minimal MP4.
package androidx.camera.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.effects.Frame
import androidx.camera.effects.OverlayEffect
import androidx.core.util.Consumer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.Executor

/** Records the camera's frames to files. */
class Recorder private constructor() : VideoOutput {
    internal var effect: OverlayEffect? = null

    fun prepareRecording(context: Context, fileOutputOptions: FileOutputOptions) = PendingRecording(this, fileOutputOptions)

    class Builder {
        fun build() = Recorder()
    }
}

/** A recording to start. */
class PendingRecording internal constructor(private val recorder: Recorder, private val options: FileOutputOptions) {
    /** The stand-in device has no microphone: the file gets no sound. */
    fun withAudioEnabled() = this

    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>) =
        Recording(recorder, options, listenerExecutor, listener)
}

/**
 * A running recording: every frame goes through the recorder's bound effect onto a bitmap of
 * the video size, and the last one is the MP4's media data.
 */
class Recording internal constructor(
    private val recorder: Recorder,
    private val options: FileOutputOptions,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private val clock = Handler(Looper.getMainLooper())
    private val startNanos = SystemClock.elapsedRealtimeNanos()
    private val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)

    init {
        send(VideoRecordEvent.Start(stats()))
        tick()
    }

    private fun tick() {
        recorder.effect?.let { it.handler.post { it.drawFrame(Frame(Canvas(frame), 0, Size(WIDTH, HEIGHT))) } }
        send(VideoRecordEvent.Status(stats()))
        clock.postDelayed(::tick, FRAME_MS)
    }

    /** Ends the recording once the frames in flight are drawn. */
    fun stop() {
        clock.removeCallbacksAndMessages(null)
        val stats = stats()
        (recorder.effect?.handler ?: clock).post {
            val failed = runCatching { options.file.writeBytes(mp4(stats.recordedDurationNanos / 1_000_000)) }
            send(VideoRecordEvent.Finalize(stats, failed.exceptionOrNull()))
        }
    }

    private fun stats() = RecordingStats(SystemClock.elapsedRealtimeNanos() - startNanos)

    private fun send(event: VideoRecordEvent) = executor.execute { listener.accept(event) }

    /** ftyp, mdat with the last frame as JPEG, moov with mvhd and, given a location, udta/©xyz. */
    private fun mp4(durationMs: Long): ByteArray {
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val mvhd = ints(0, 0, 0, 1000, durationMs.toInt(), 0x10000, 0x1000000, 0, 0) +
            ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000) + ints(0, 0, 0, 0, 0, 0, 1)
        val udta = options.location?.let {
            val xyz = "%+08.4f%+09.4f/".format(Locale.US, it.latitude, it.longitude).toByteArray()
            box("udta", box("\u00A9xyz", ints(xyz.size shl 16 or 0x15C7) + xyz))
        } ?: ByteArray(0)
        return box("ftyp", "isom".toByteArray() + ints(0x200) + "isommp41".toByteArray()) +
            box("mdat", jpeg) + box("moov", box("mvhd", mvhd) + udta)
    }

    private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()

    private fun box(type: String, body: ByteArray) = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { writeInt(8 + body.size); writeBytes(type); write(body) }
    }.toByteArray()

    private companion object {
        const val WIDTH = 720
        const val HEIGHT = 1280
        const val FRAME_MS = 33L
    }
}
