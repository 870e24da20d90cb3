/*
 * Holds one feedback message parsed from JSON.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** Сообщение обратной связи. */
data class Feedback(
    val id: Long,
    val owner: String = "",
    val contact: String = "",
    val text: String = "",
    val created: Long = 0L,
    val read: Boolean = false,
) {
    companion object {
        /**
         * Absent strings become empty; read is true only when is_read is exactly 1, so 2 or absent
         * gives false.
         */
        fun from(o: JSONObject) = Feedback(
            id = o.optLong("id"),
            owner = o.optString("owner", ""),
            contact = o.optString("contact", ""),
            text = o.optString("text", ""),
            created = o.optLong("created"),
            read = o.optInt("is_read", 0) == 1,
        )
    }
}
