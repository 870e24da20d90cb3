/*
 * Holds one moderation report and builds it from a JSON object, filling every missing field with a
 * default rather than failing.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** A moderation report filed against some target. */
data class ReportItem(
    val id: Long,
    val reporter: String = "",
    val targetType: String = "",
    val targetId: Long = 0,
    val reason: String = "",
    val text: String = "",
    val targetOwnerId: Long? = null,
    val targetOwner: String = "",
    val targetTitle: String = "",
    val created: Long = 0,
) {
    companion object {
        /**
         * Every key is read with opt*, so a missing key gives 0 or an empty string; a
         * target_owner_id of 0 or below becomes null, so 7 stays 7 and 0 gives null.
         */
        fun from(o: JSONObject) = ReportItem(
            id = o.optLong("id", 0),
            reporter = o.optString("reporter", ""),
            targetType = o.optString("target_type", ""),
            targetId = o.optLong("target_id", 0),
            reason = o.optString("reason", ""),
            text = o.optString("text", ""),
            targetOwnerId = o.optLong("target_owner_id", 0).takeIf { it > 0 },
            targetOwner = o.optString("target_owner", ""),
            targetTitle = o.optString("target_title", ""),
            created = o.optLong("created", 0),
        )
    }
}
