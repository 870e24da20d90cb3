/*
 * Converts loosely typed JSON values into typed lists and objects, and turns status codes,
 * distances, durations and sizes into Russian display strings. Each list helper accepts either a
 * parsed JSONArray or JSON text, and falls back to an empty array for any other input or for text
 * that fails to parse, so callers get an empty list instead of an exception. Array elements that
 * aren't objects are skipped. The formatters have no shared state.
 */
package com.zalsalin.app.data

import org.json.JSONArray
import org.json.JSONObject

fun parsePoints(v: Any?): List<TrackPoint> {
    val arr = when (v) { is JSONArray -> v; is String -> runCatching { JSONArray(v) }.getOrElse { JSONArray() }; else -> JSONArray() }
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TrackPoint::from) }
}

fun parseSegments(v: Any?): List<TrackSegment> {
    val arr = when (v) { is JSONArray -> v; is String -> runCatching { JSONArray(v) }.getOrElse { JSONArray() }; else -> JSONArray() }
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TrackSegment::from) }
}

fun parseMarks(v: Any?): List<TrackMark> {
    val arr = when (v) { is JSONArray -> v; is String -> runCatching { JSONArray(v) }.getOrElse { JSONArray() }; else -> JSONArray() }
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TrackMark::from) }
}

fun parseStringList(v: Any?): List<String> {
    val arr = when (v) { is JSONArray -> v; is String -> runCatching { JSONArray(v) }.getOrElse { JSONArray() }; else -> JSONArray() }
    // Blank entries are dropped, so ["a", "", " "] yields ["a"].
    return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
}

fun parseLongList(v: Any?): List<Long> {
    val arr = when (v) { is JSONArray -> v; is String -> runCatching { JSONArray(v) }.getOrElse { JSONArray() }; else -> JSONArray() }
    // Zero, negative and non-numeric entries (which optLong turns into 0) are dropped, so [5, 0,
    // -2] gives [5].
    return (0 until arr.length()).mapNotNull { val n = arr.optLong(it, 0L); if (n > 0L) n else null }
}

/**
 * Unlike the list helpers, failure yields null rather than an empty value.
 */
fun parseObject(v: Any?): JSONObject? = when (v) {
    is JSONObject -> v
    is String -> runCatching { JSONObject(v) }.getOrNull()
    else -> null
}

fun parseTracks(raw: String): List<Track> {
    // Unlike the helpers above, malformed raw text throws JSONException here.
    val arr = JSONArray(raw)
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) }
}

// ===== формат ========================================================
fun weatherLabel(code: String) = when (code) {
    "rain1" -> "Дождь · лёгкий"
    "rain2" -> "Дождь · сильный"
    "rain3" -> "Дождь · экстрим"
    else -> "Сухо"
}

fun statusLabel(status: String) = when (status) {
    "pending" -> "На проверке"
    "rejected" -> "Отклонён"
    "published" -> "Опубликован"
    else -> "Черновик"
}
fun statusHint(status: String) = when (status) {
    "pending" -> "Администратор проверит трек перед публикацией."
    "rejected" -> "Трек не прошёл проверку. Можно исправить и отправить снова."
    "published" -> "Трек виден всем участникам сообщества."
    else -> "Черновик виден только вам и хранится локально."
}

fun difficultyLabel(track: Track): String {
    // The 0.1 km floor has no effect on the result, because only km > 12 adds a point.
    val km = maxOf(track.stats.distM / 1000.0, 0.1)
    val hard = track.segments.count { it.kind == "hard" }
    // Example: one "hard" segment, 15 km and category "moto_offroad" give 2 + 1 + 1 = 4, which is
    // labelled "Сложный".
    val score = hard * 2 + (if (km > 12) 1 else 0) + (if (track.category.endsWith("_offroad") || track.category == "hike_trek") 1 else 0)
    return when {
        score <= 1 -> "Лёгкий"
        score <= 3 -> "Средний"
        else -> "Сложный"
    }
}

fun formatDuration(seconds: Double): String {
    // Negative input is clamped to 0, and fractions are truncated, so 3725.9 s gives "1:02:05" and
    // 65 s gives "1:05".
    val s = maxOf(seconds.toLong(), 0L)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
}

/**
 * 999 m shows as "999 м" and 1500 m as "1.5 км", with the decimal separator taken from the default
 * locale.
 */
fun formatDistance(meters: Double): String =
    if (meters >= 1000) String.format("%.1f км", meters / 1000.0) else String.format("%d м", meters.toInt())

fun formatSpeed(kmh: Double): String = String.format("%.0f км/ч", kmh)

/**
 * The comparison is strict, so exactly 1048576 bytes shows as "1024 КБ".
 */
fun formatSize(bytes: Long): String = if (bytes > 1024 * 1024) String.format("%.1f МБ", bytes / 1024.0 / 1024.0)
    else String.format("%d КБ", bytes / 1024)
