/*
 * Holds one chat message, parsed from JSON by the companion factory.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** Сообщение чата. */
data class ChatMessage(
    val id: Long,
    val userId: Long? = null,
    val name: String,
    val text: String,
    val created: Long,
) {
    companion object {
        /**
         * A missing, zero or negative user_id becomes null; a missing name gets a placeholder.
         */
        fun from(o: JSONObject) = ChatMessage(
            id = o.optLong("id"),
            userId = o.optLong("user_id").takeIf { it > 0 },
            name = o.optString("name", "Участник"),
            text = o.optString("text", ""),
            created = o.optLong("created"),
        )
    }
}
