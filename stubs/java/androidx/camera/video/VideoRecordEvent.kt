// Stands in for CameraX's VideoRecordEvent and RecordingStats (camera-video): what a recording
// tells its listener.
package androidx.camera.video

/** An event of a recording, with its stats so far. */
abstract class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Start internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)
    class Status internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)

    /** The recording ended; [cause] is why its file could not be written. */
    class Finalize internal constructor(stats: RecordingStats, val cause: Throwable?) : VideoRecordEvent(stats) {
        fun hasError() = cause != null
    }
}

/** How long a recording has run. */
class RecordingStats internal constructor(val recordedDurationNanos: Long)
