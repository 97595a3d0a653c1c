/*
 * Turns raw numbers into display strings; the numeric formats pin Locale.US so decimals use a dot,
 * while timestamp follows the device locale.
 */
package com.renvavo.geocam.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object Formatters {

    /** 12.345678° N, 98.765432° E */
    fun coords(latitude: Double, longitude: Double): String {
        // Zero counts as N or E; the sign moves into the letter and abs() drops it from the
        // number.
        val ns = if (latitude >= 0) "N" else "S"
        val ew = if (longitude >= 0) "E" else "W"
        return "%.6f° %s, %.6f° %s".format(
            Locale.US,
            abs(latitude), ns, abs(longitude), ew
        )
    }

    /**
     * The check happens before rounding, so 999.6 m prints as "1000 m", and 1500 gives "1.5 km".
     */
    fun distance(metres: Float): String =
        if (metres < 1000) "${metres.roundToInt()} m"
        else "%.1f km".format(Locale.US, metres / 1000f)

    fun timestamp(ms: Long): String {
        val fmt = SimpleDateFormat("dd MMM yyyy, HH:mm:ss zzz", Locale.getDefault())
        return fmt.format(Date(ms))
    }

    fun duration(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        // Minutes truncate, so 119,000 ms gives "1 min".
        return if (s < 60) "$s s" else "${s / 60} min"
    }

    /** Elapsed clock: 07:42  or  1:05:09 */
    fun clock(ms: Long): String {
        val totalSeconds = ms / 1000
        val h = totalSeconds / 3600
        // For example, 3,909,000 ms is 3909 s: h=1, m=5, sec=9, giving 1:05:09.
        val m = totalSeconds / 60 % 60
        val sec = totalSeconds % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
        else "%02d:%02d".format(Locale.US, m, sec)
    }
}
