/*
 * Holds one planned ride and builds it from a JSON object. Missing keys fall back to the
 * constructor's defaults, and zero ids become null. The members value is passed through
 * parseLongList before it is stored.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** A planned ride / group meet. */
data class Ride(
    val id: Long,
    val ownerId: Long? = null,
    val owner: String = "",
    val title: String = "",
    val descr: String = "",
    val trackId: Long? = null,
    val trackTitle: String = "",
    val dt: String = "",
    val maxp: Int = 10,
    /** Participant user ids. */
    val members: List<Long> = emptyList(),
    val category: String = "moto_offroad",
    val isOpen: Boolean = true,
    /** Current user's relation to this ride. */
    val status: String = "none",
    val pendingCount: Int = 0,
    val created: Long = 0,
) {
    companion object {
        fun from(o: JSONObject): Ride {
            // is_open may arrive as a boolean or a number: 0 gives false and any other number
            // gives true, so 2 gives true. Any other type, including a missing key, also gives
            // true.
            val open = when (val v = o.opt("is_open")) {
                is Boolean -> v; is Number -> v.toInt() != 0; else -> true
            }
            // owner_id and track_id of 0 or below become null. The status comes from the my_status
            // key. maxp falls back to 10 and category to moto_offroad when absent.
            return Ride(
                id = o.optLong("id", 0),
                ownerId = o.optLong("owner_id", 0).takeIf { it > 0 },
                owner = o.optString("owner", ""),
                title = o.optString("title", ""),
                descr = o.optString("descr", ""),
                trackId = o.optLong("track_id", 0).takeIf { it > 0 },
                trackTitle = o.optString("track_title", ""),
                dt = o.optString("dt", ""),
                maxp = o.optInt("maxp", 10),
                members = parseLongList(o.opt("members")),
                category = o.optString("category", "moto_offroad"),
                isOpen = open,
                status = o.optString("my_status", "none"),
                pendingCount = o.optInt("pending_count", 0),
                created = o.optLong("created", 0),
            )
        }
    }
}
