package com.zalsalin.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Сериализуемый снимок активной записи. */
data class RecordingSnapshot(
    val category: String,
    val points: List<TrackPoint>,
    val marks: List<TrackMark>,
    val paused: Boolean,
    val startedAt: Long,
    val pausedAccumMs: Long = 0L,
    val pauseStartedAt: Long = 0L,
    val savedAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("category", category)
        .put("points", JSONArray(points.map { it.toJson() }))
        .put("marks", JSONArray(marks.map { it.toJson() }))
        .put("paused", paused)
        .put("startedAt", startedAt)
        .put("pausedAccumMs", pausedAccumMs)
        .put("pauseStartedAt", pauseStartedAt)
        .put("savedAt", savedAt)

    companion object {
        // Absent keys fall back: category to "moto_offroad", startedAt to the current time,
        // pause times and savedAt to 0. Points and marks are passed raw via opt, so a missing key
        // reaches the parsers as null.
        fun fromJson(o: JSONObject): RecordingSnapshot = RecordingSnapshot(
            category = o.optString("category", "moto_offroad"),
            points = parsePoints(o.opt("points")),
            marks = parseMarks(o.opt("marks")),
            paused = o.optBoolean("paused", false),
            startedAt = o.optLong("startedAt", System.currentTimeMillis()),
            pausedAccumMs = o.optLong("pausedAccumMs", 0L),
            pauseStartedAt = o.optLong("pauseStartedAt", 0L),
            savedAt = o.optLong("savedAt", 0L)
        )
    }
}
