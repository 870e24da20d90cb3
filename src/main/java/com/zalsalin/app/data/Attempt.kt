/*
 * Parses one attempt from JSON. Missing fields fall back to id 0, the default name, and a duration
 * of 0.0 seconds.
 */
package com.zalsalin.app.data

import org.json.JSONObject

data class Attempt(val id: Long, val name: String, val durS: Double) {
    companion object {
        fun from(o: JSONObject) = Attempt(
            o.optLong("id", 0L), o.optString("name", "Участник"), o.optDouble("dur_s", 0.0)
        )
    }
}
