package com.renvavo.geocam.media

import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Writes GPS + capture time into a finished JPEG via [ExifInterface].
 *
 * The capture time is written even when there is no fix, as the original and
 * digitized date, its UTC offset and its sub-second part.
 *
 * The app, capture time and fix are also stored as JSON in
 * [ExifInterface.TAG_USER_COMMENT].
 */
object PhotoExifWriter {

    fun write(file: File, captureTimeMs: Long, fix: GeoFix?) {
        val exif = ExifInterface(file)

        val date = Date(captureTimeMs)
        val localTime = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, localTime.format(date))
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, localTime.format(date))
        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, utcOffset(captureTimeMs))
        // Sub-second part of the capture time.
        exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, "%03d".format(captureTimeMs % 1000))

        if (fix != null) {
            exif.setGpsInfo(fix.toLocation())
            exif.setAttribute(
                ExifInterface.TAG_GPS_PROCESSING_METHOD,
                if (fix.deferred) "FUSED-DEFERRED" else "FUSED",
            )
            fix.accuracyM?.let {
                // Horizontal accuracy in metres as a rational with two decimals.
                exif.setAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR, "${(it * 100).roundToLong()}/100")
            }
        }

        val comment = JSONObject().apply {
            put("app", "GeoCam")
            put("capturedAtMs", captureTimeMs)
            if (fix != null) {
                put("lat", fix.latitude)
                put("lng", fix.longitude)
                fix.accuracyM?.let { put("accuracyM", it.toDouble()) }
                put("fixTimeMs", fix.fixTimeMs)
                put("deferred", fix.deferred)
            }
        }
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment.toString())

        exif.saveAttributes()
    }

    private fun utcOffset(atMs: Long): String {
        val offsetMin = TimeZone.getDefault().getOffset(atMs) / 60000
        val sign = if (offsetMin < 0) "-" else "+"
        val abs = abs(offsetMin)
        return "%s%02d:%02d".format(sign, abs / 60, abs % 60)
    }
}
