// Stands in for CameraX's FileOutputOptions (camera-video): the file a recording goes to and
// the location written into it.
package androidx.camera.video

import android.location.Location
import java.io.File

/** A recording's file and location. */
class FileOutputOptions private constructor(internal val file: File, internal val location: Location?) {
    class Builder(private val file: File) {
        private var location: Location? = null

        fun setLocation(location: Location?) = apply { this.location = location }
        fun build() = FileOutputOptions(file, location)
    }
}
