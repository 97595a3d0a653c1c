package com.renvavo.geocam.weather

import android.location.Location
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Weather client backed by MET Norway's Locationforecast 2.0 "compact" endpoint.
 *
 * Caching is in-memory only and keyed by coordinates rounded to 4 decimals
 * (≈11 m buckets). A cached reading is reused within a 3 km radius until it
 * expires, so small movements cause no refetch.
 */
class WeatherProvider {

    /**
     * Read without the mutex by cached(), so volatile makes writes done inside current() visible
     * to other threads.
     */
    @Volatile private var last: Entry? = null
    /**
     * Serialises current(), so concurrent callers wait for one fetch and then hit the cache
     * instead of fetching again.
     */
    private val mutex = Mutex()

    /**
     * The in-memory entry for these coordinates if it's still within the reuse
     * radius and window — null otherwise. Lets callers attach cached weather
     * synchronously, with no network.
     */
    fun cached(lat: Double, lng: Double): Weather? =
        last?.takeIf { fresh(it, lat, lng) }?.weather

    /**
     * Current weather for the given coordinates, or null if it can't be
     * obtained. Sends If-Modified-Since so an unchanged document comes back
     * as 304 instead of being downloaded again.
     */
    suspend fun current(lat: Double, lng: Double): Weather? = mutex.withLock {
        // Memory-fresh (Expires / 3 km / 15-min floor) — no network.
        cached(lat, lng)?.let { return it }

        val qLat = round4(lat)
        val qLng = round4(lng)
        // If-Modified-Since is sent only for the same rounded bucket, since the stored body
        // describes only that point.
        val prev = last?.takeIf { it.lat == qLat && it.lng == qLng }
        val now = System.currentTimeMillis()

        val fetched = withContext(Dispatchers.IO) { fetch(qLat, qLng, prev?.lastModified) }
        // A 304 with no matching prev has no body, so it yields null here and falls to the stale
        // fallback below.
        val weather = when {
            fetched?.code == 304 && prev != null -> {
                // Unchanged since our copy; keep its data, but honour the new
                // Expires and (if now present) adopt a fresher Last-Modified.
                val w = parse(prev.body, now) ?: prev.weather
                // The old body is re-parsed with the current time, so the reading can move to a
                // later timeseries slot without a download.
                last = Entry(qLat, qLng, now, fetched.expiresMs,
                    fetched.lastModified ?: prev.lastModified, prev.body, w)
                w
            }
            fetched?.body != null -> parse(fetched.body, now)?.also { w ->
                last = Entry(qLat, qLng, now, fetched.expiresMs,
                    fetched.lastModified, fetched.body, w)
            }
            else -> null
        }
        // Offline / errored: prefer a slightly stale reading over nothing.
        weather ?: last?.takeIf { now - it.atMs < STALE_OK_MS }?.weather
    }

    /**
     * Half-up rounding to 4 decimals: 59.91235 becomes 59.9124.
     */
    private fun round4(v: Double): Double = Math.round(v * 10000.0) / 10000.0

    private fun fresh(e: Entry, lat: Double, lng: Double): Boolean {
        val now = System.currentTimeMillis()
        // Reusable until the later of Expires and fetch time + 15 min. If Expires is 5 min after
        // the fetch, the entry still lives 15 min. If Expires is missing (0), only the floor
        // applies.
        if (now >= maxOf(e.expiresMs, e.atMs + MIN_AGE_MS)) return false
        val dist = FloatArray(1)
        Location.distanceBetween(e.lat, e.lng, lat, lng, dist)
        return dist[0] <= MAX_DISTANCE_M
    }

    // ---- network ----

    private class Fetched(
        val code: Int,
        val body: JSONObject?,
        val expiresMs: Long,
        val lastModified: String?,
    )

    private fun fetch(lat: Double, lng: Double, ifModifiedSince: String?): Fetched? {
        return try {
            // The property overrides the template and must keep two %f slots, lat then lon.
            // Locale.US keeps the decimal separator a dot.
            val url = URL(System.getProperty("geocam.weather.url", URL_FMT).format(Locale.US, lat, lng))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                if (ifModifiedSince != null) setRequestProperty("If-Modified-Since", ifModifiedSince)
                // The platform HTTP cache is bypassed; conditional requests are handled here
                // through Entry.lastModified.
                useCaches = false
            }
            try {
                val code = conn.responseCode
                // A missing or unparseable Expires becomes 0, which leaves only the 15-minute
                // floor in fresh().
                val expiresMs = conn.getHeaderField("Expires")?.let { parseHttpDate(it) } ?: 0L
                val lm = conn.getHeaderField("Last-Modified")
                when (code) {
                    // 203 is read like 200, as a full body.
                    HttpURLConnection.HTTP_OK,
                    HttpURLConnection.HTTP_NOT_AUTHORITATIVE -> {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        Fetched(code, JSONObject(body), expiresMs, lm)
                    }
                    HttpURLConnection.HTTP_NOT_MODIFIED ->
                        Fetched(code, null, expiresMs, lm)
                    else -> {
                        Log.w("WeatherProvider", "MET Norway HTTP $code")
                        null
                    }
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any failure, including malformed JSON, becomes null, and the caller falls back to
            // the stale entry.
            Log.w("WeatherProvider", "Weather fetch failed: $e")
            null
        }
    }

    // ---- parsing ----

    private fun parse(root: JSONObject, nowMs: Long): Weather? {
        return try {
            // An empty timeseries makes getJSONObject(0) throw, so parse returns null.
            val series = root.getJSONObject("properties").getJSONArray("timeseries")

            // Pick the latest timeseries entry whose time is <= now; entries
            // with an unparseable time are skipped.
            var entry: JSONObject = series.getJSONObject(0)
            for (i in 0 until series.length()) {
                val e = series.getJSONObject(i)
                val t = parseIsoUtc(e.getString("time")) ?: continue
                // Assumes ascending times. The first future entry stops the scan, and if all
                // entries are in the future, index 0 is kept.
                if (t <= nowMs) entry = e else break
            }
            val data = entry.getJSONObject("data")

            val details = data.getJSONObject("instant").getJSONObject("details")

            // First available non-empty summary symbol; this drives iconography.
            val symbol = sequenceOf("next_1_hours", "next_6_hours", "next_12_hours")
                .mapNotNull { data.optJSONObject(it)?.optJSONObject("summary")?.optString("symbol_code") }
                .firstOrNull { it.isNotEmpty() }

            // air_temperature is required; without it parse returns null. Missing humidity or wind
            // becomes 0.
            Weather(
                temperatureC = details.getDouble("air_temperature"),
                humidityPct = Math.round(details.optDouble("relative_humidity", 0.0)).toInt(),
                windKmh = details.optDouble("wind_speed", 0.0) * 3.6,
                weatherCode = symbolToWmo(symbol),
            )
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Map a MET Norway symbol_code (e.g. "rainshowers_day",
     * "lightssnowshowersandthunder_day") to the equivalent WMO weather code.
     * Day/night variants share a code; unknown or missing symbols map to 2.
     */
    private fun symbolToWmo(symbol: String?): Int {
        // Drops the _day/_night suffix: "rainshowers_day" becomes "rainshowers" and maps to 80.
        val s = symbol?.substringBefore('_') ?: return 2
        return when {
            s == "clearsky" -> 0
            s == "fair" -> 1
            s == "partlycloudy" -> 2
            s == "cloudy" -> 3
            s == "fog" -> 45
            // Checks run in order and the first match wins, so any thunder variant maps to 95,
            // even with snow or rain.
            s.contains("thunder") -> 95
            s.contains("snow") -> 71
            s.contains("sleet") -> 66
            s.contains("rain") -> if (s.contains("showers")) 80 else 61
            else -> 2
        }
    }

    private fun parseHttpDate(v: String): Long? = try {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(v)?.time
    } catch (t: Throwable) { null }

    // Timeseries times are UTC, ISO-8601 with a trailing 'Z'.
    private fun parseIsoUtc(v: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(v)?.time
    } catch (t: Throwable) { null }

    // Rounded coordinates (also the reuse-radius center), Last-Modified for our
    // next If-Modified-Since request, the parsed reading, and when we fetched it.
    private class Entry(
        val lat: Double,
        val lng: Double,
        val atMs: Long,
        val expiresMs: Long,
        val lastModified: String?,
        val body: JSONObject,
        val weather: Weather,
    )

    private companion object {
        // Our own reuse radius: a cached reading covers the surrounding ~3 km.
        const val MAX_DISTANCE_M = 3000f
        // Never fetch for the same coordinate bucket sooner than this.
        const val MIN_AGE_MS = 15L * 60L * 1000L
        // Reuse an in-memory reading for up to this long if a fetch can't complete.
        const val STALE_OK_MS = 2L * 60L * 60L * 1000L
        // Coordinates are sent with 4 decimals.
        const val URL_FMT =
            "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f"
        // Descriptive identifier + a contact address.
        val USER_AGENT =
            "GeoCam/1.1.0 (com.renvavo.geocam; contact@geocam-app.example)"
    }
}
