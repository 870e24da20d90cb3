/*
 * Maps one SOS record from the server's JSON into SosRequest. Absent fields fall back to the
 * constructor defaults, so missing lat and lon become 0.0.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** Запрос помощи (SOS) на маршруте. */
data class SosRequest(
    val id: Long,
    val ownerId: Long? = null,
    val owner: String = "",
    val text: String = "",
    val phone: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    /** Id участников, которые едут помогать. */
    val helpers: List<Long> = emptyList(),
    val created: Long = 0,
) {
    companion object {
        /**
         * An owner_id that is absent or not positive becomes null, so 0 never stands for a real
         * owner.
         */
        fun from(o: JSONObject) = SosRequest(
            id = o.optLong("id", 0),
            ownerId = o.optLong("owner_id", 0).takeIf { it > 0 },
            owner = o.optString("owner", ""),
            text = o.optString("text", ""),
            phone = o.optString("phone", ""),
            lat = o.optDouble("lat", 0.0),
            lon = o.optDouble("lon", 0.0),
            helpers = parseLongList(o.opt("helpers")),
            created = o.optLong("created", 0),
        )
    }
}
