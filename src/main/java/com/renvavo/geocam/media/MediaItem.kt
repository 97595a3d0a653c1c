/*
 * Holds the metadata for one captured photo or video and converts it to and from a JSON object.
 * toJson always writes the five required fields and writes each optional field only when it is
 * non-null. fromJson reads them back and turns missing optional keys into null. Both enums are
 * stored by their constant name, so renaming a constant makes stored JSON fail to read.
 */
package com.renvavo.geocam.media

import com.renvavo.geocam.weather.Weather

import org.json.JSONObject

/** One captured photo or video plus everything resolved about it. */
data class MediaItem(
    val id: String,
    val type: MediaType,
    val fileName: String,
    val captureTimeMs: Long,
    val status: GeoStatus,
    val fix: GeoFix? = null,
    val address: String? = null,
    val placeTitle: String? = null,
    val headingDeg: Float? = null,
    val weather: Weather? = null,
    val mapFileName: String? = null,
    val publishedUri: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        put("fileName", fileName)
        put("captureTimeMs", captureTimeMs)
        put("status", status.name)
        fix?.let { put("fix", it.toJson()) }
        address?.let { put("address", it) }
        placeTitle?.let { put("placeTitle", it) }
        headingDeg?.let { put("headingDeg", it) }
        weather?.let { put("weather", it.toJson()) }
        mapFileName?.let { put("mapFileName", it) }
        publishedUri?.let { put("publishedUri", it) }
    }

    companion object {
        /**
         * getString and getLong throw a JSONException when a required key is missing, and valueOf
         * throws for an unknown enum name. optString returns an empty string for an absent key, so
         * a stored empty address or title also reads back as null. headingDeg goes through
         * getDouble and is then narrowed back to a Float.
         */
        fun fromJson(o: JSONObject): MediaItem = MediaItem(
            id = o.getString("id"),
            type = MediaType.valueOf(o.getString("type")),
            fileName = o.getString("fileName"),
            captureTimeMs = o.getLong("captureTimeMs"),
            status = GeoStatus.valueOf(o.getString("status")),
            fix = o.optJSONObject("fix")?.let { GeoFix.fromJson(it) },
            address = o.optString("address").takeIf { it.isNotEmpty() },
            placeTitle = o.optString("placeTitle").takeIf { it.isNotEmpty() },
            headingDeg = if (o.has("headingDeg")) o.getDouble("headingDeg").toFloat() else null,
            weather = o.optJSONObject("weather")?.let { Weather.fromJson(it) },
            mapFileName = o.optString("mapFileName").takeIf { it.isNotEmpty() },
            publishedUri = o.optString("publishedUri").takeIf { it.isNotEmpty() },
        )
    }
}
