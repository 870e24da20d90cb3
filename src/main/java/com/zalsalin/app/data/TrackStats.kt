/*
 * Holds four track figures as doubles and maps them to and from JSON, where from reads back the
 * same keys that toJson writes.
 */
package com.zalsalin.app.data

import org.json.JSONException
import org.json.JSONObject

data class TrackStats(
    val avg: Double = 0.0,
    val max: Double = 0.0,
    val distM: Double = 0.0,
    val durS: Double = 0.0,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("avg", avg)
        .put("max", max)
        .put("dist_m", distM)
        .put("dur_s", durS)

    companion object {
        // A null object or a missing or non-numeric key gives 0.0 for that field.
        fun from(o: JSONObject?): TrackStats = TrackStats(
            avg = o?.optDouble("avg", 0.0) ?: 0.0,
            max = o?.optDouble("max", 0.0) ?: 0.0,
            distM = o?.optDouble("dist_m", 0.0) ?: 0.0,
            durS = o?.optDouble("dur_s", 0.0) ?: 0.0,
        )
    }
}
