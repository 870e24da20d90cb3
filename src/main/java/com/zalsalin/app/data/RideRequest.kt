/*
 * Builds a RideRequest from server JSON; missing user_id or created become 0, and a missing name
 * gets the constructor's default.
 */
package com.zalsalin.app.data

import org.json.JSONObject

/** Заявка участника на событие, ждущая решения организатора. */
data class RideRequest(val userId: Long, val name: String = "Участник", val created: Long = 0) {
    companion object {
        fun from(o: JSONObject) = RideRequest(
            o.optLong("user_id", 0), o.optString("name", "Участник"), o.optLong("created", 0)
        )
    }
}
