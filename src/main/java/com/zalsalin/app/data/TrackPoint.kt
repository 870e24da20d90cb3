/*
 * Holds one GPS fix (time in milliseconds, speed in km/h, accuracy in metres) and converts it to
 * and from a JSON object whose keys match the field names.
 */
package com.zalsalin.app.data

import org.json.JSONObject

data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val t: Long,
    val speed: Double = 0.0,// км/ч (пересчитывается по сглаженным точкам)
    val accuracy: Float = 0f, // точность позиции, м
) {
    fun toJson(): JSONObject = JSONObject()
        .put("lat", lat).put("lon", lon).put("t", t)
        .put("speed", speed).put("accuracy", accuracy)

    companion object {
        // Any missing key reads back as zero.
        fun from(o: JSONObject) = TrackPoint(
            lat = o.optDouble("lat", 0.0), lon = o.optDouble("lon", 0.0), t = o.optLong("t", 0L),
            speed = o.optDouble("speed", 0.0), accuracy = o.optDouble("accuracy", 0.0).toFloat(),
        )
    }
}
