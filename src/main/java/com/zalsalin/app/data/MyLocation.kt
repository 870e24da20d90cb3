/*
 * Holds a location and a visibility flag read from JSON. Missing keys default to hidden, at
 * coordinates 0,0, with updated set to 0.
 */
package com.zalsalin.app.data

import org.json.JSONObject

data class MyLocation(
    val visible: Boolean = false,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val updated: Long = 0L,
) {
    companion object {
        fun from(o: JSONObject) = MyLocation(
            visible = o.optBoolean("visible", false),
            lat = o.optDouble("lat", 0.0),
            lon = o.optDouble("lon", 0.0),
            updated = o.optLong("updated", 0L),
        )
    }
}
