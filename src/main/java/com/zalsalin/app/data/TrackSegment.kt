/*
 * Describes an automatically marked stretch of track between two point indices and maps it to and
 * from JSON, storing the indices under from_i and to_i.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** Авто-размеченный участок: диапазон точек fromI..toI, тип и пояснение. */
data class TrackSegment(
    val fromI: Int,
    val toI: Int,
    val kind: String,
    val note: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("from_i", fromI).put("to_i", toI).put("kind", kind).put("note", note)

    companion object {
        // A missing kind reads back as "hard".
        fun from(o: JSONObject) = TrackSegment(
            fromI = o.optInt("from_i", 0), toI = o.optInt("to_i", 0),
            kind = o.optString("kind", "hard"), note = o.optString("note", ""),
        )
    }
}
