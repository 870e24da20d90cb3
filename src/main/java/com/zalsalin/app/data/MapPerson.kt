package com.zalsalin.app.data

import org.json.JSONObject

/** A person visible on the shared map (id, lat, lon). */
data class MapPerson(val id: Long, val name: String, val lat: Double, val lon: Double, val updated: Long = 0L) {
    companion object {
        /**
         * Missing fields fall back to defaults: name "Участник", coordinates 0.0, id and updated
         * 0.
         */
        fun from(o: JSONObject) = MapPerson(o.optLong("id", 0L), o.optString("name", "Участник"),
            o.optDouble("lat", 0.0), o.optDouble("lon", 0.0), o.optLong("updated", 0L))
    }
}
