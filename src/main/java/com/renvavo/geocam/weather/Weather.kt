/*
 * Holds one weather reading and converts it to and from a JSONObject under the same four keys, so
 * fromJson can read back what toJson writes.
 */
package com.renvavo.geocam.weather

import org.json.JSONObject

data class Weather(
    val temperatureC: Double,
    val humidityPct: Int,
    val windKmh: Double,
    val weatherCode: Int
) {
    /**
     * Any code of 1 or lower, negatives included, counts as clear.
     */
    val isClear: Boolean get() = weatherCode <= 1

    fun toJson(): JSONObject = JSONObject().apply {
        put("temperatureC", temperatureC)
        put("humidityPct", humidityPct)
        put("windKmh", windKmh)
        put("weatherCode", weatherCode)
    }

    companion object {
        /**
         * Throws JSONException if any key is missing or its value can't be converted.
         */
        fun fromJson(o: JSONObject): Weather = Weather(
            temperatureC = o.getDouble("temperatureC"),
            humidityPct = o.getInt("humidityPct"),
            windKmh = o.getDouble("windKmh"),
            weatherCode = o.getInt("weatherCode")
        )
    }
}
