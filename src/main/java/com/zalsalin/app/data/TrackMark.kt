package com.zalsalin.app.data

import org.json.JSONObject

/** Ручная метка на точке трека с индексом i. */
data class TrackMark(val i: Int, val text: String, val t: Long = 0) {
    fun toJson(): JSONObject = JSONObject().put("i", i).put("text", text).put("t", t)
    companion object {
        // Missing fields read back as index 0 and time 0.
        fun from(o: JSONObject) = TrackMark(o.optInt("i", 0), o.optString("text", "Отметка"), o.optLong("t", 0))
    }
}
