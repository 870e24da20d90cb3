/*
 * Holds one recorded track as an immutable value and converts it to and from org.json objects.
 * toApiJson builds the content payload, and toLocalJson adds identity, owner and counter fields to
 * that same object for local storage. fromJson reads either shape back and uses the constructor's
 * defaults for any missing key.
 */
package com.zalsalin.app.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A track with its points, segments, marks, stats and metadata. */
data class Track(
    val localId: String = UUID.randomUUID().toString(),
    val serverId: Long? = null,
    val ownerId: Long? = null,
    val owner: String = "",
    val title: String = "Без названия",
    val category: String = "moto_offroad",
    val descr: String = "",
    val tags: List<String> = emptyList(),
    val weather: String = "dry",
    val points: List<TrackPoint> = emptyList(),
    val segments: List<TrackSegment> = emptyList(),
    val marks: List<TrackMark> = emptyList(),
    val stats: TrackStats = TrackStats(),
    val status: String = "draft",
    val likes: Int = 0,
    val views: Int = 0,
    val created: Long = System.currentTimeMillis() / 1000,
    val pointsN: Int = 0,
    val bookmarked: Boolean = false,
) {
    // === Serialization ===

    /** Payload sent to the API. */
    fun toApiJson(): JSONObject = JSONObject().apply {
        put("title", title)
        put("category", category)
        put("descr", descr)
        put("tags", JSONArray(tags))
        put("weather", weather)
        // Points, segments and marks each serialize themselves through their own toJson, so the
        // array order follows list order.
        put("points", JSONArray(points.map { it.toJson() }))
        put("segments", JSONArray(segments.map { it.toJson() }))
        put("marks", JSONArray(marks.map { it.toJson() }))
        put("stats", stats.toJson())
    }

    /** API payload plus local id, server/owner ids and metadata. */
    fun toLocalJson(): JSONObject = toApiJson().apply {
        // Extends the API payload, so a local record is always a superset of what is sent to the
        // server.
        put("localId", localId)
        // Null ids are omitted rather than written as null, and fromJson reads an absent or
        // non-positive id back as null.
        if (serverId != null) put("serverId", serverId)
        if (ownerId != null) put("owner_id", ownerId)
        put("owner", owner)
        put("status", status)
        put("likes", likes)
        put("views", views)
        put("created", created)
        put("bookmarked", bookmarked)
    }

    companion object {
        /** Parse a track JSON object into a [Track]. */
        fun fromJson(o: JSONObject): Track {
            // Prefers the API's "id" over the local "serverId". For {"id":0,"serverId":7}, optLong
            // returns 0, so sId is null and the serverId fallback below recovers 7.
            val sId = o.optLong("id", o.optLong("serverId", 0)).takeIf { it > 0 }
            // Without a stored localId, a server track gets the stable "srv-<id>", while an
            // unsaved one gets a fresh UUID on every parse.
            val localId = o.optString("localId", if (sId != null) "srv-$sId" else UUID.randomUUID().toString())
            // pointsN falls back to the count of parsed points when "points_n" is absent.
            return Track(
                localId = localId,
                serverId = sId ?: o.optLong("serverId", 0).takeIf { it > 0 },
                ownerId = o.optLong("owner_id", 0).takeIf { it > 0 },
                owner = o.optString("owner", ""),
                title = o.optString("title", "Без названия"),
                category = o.optString("category", "moto_offroad"),
                descr = o.optString("descr", ""),
                tags = parseStringList(o.opt("tags")),
                weather = o.optString("weather", "dry"),
                points = parsePoints(o.opt("points")),
                segments = parseSegments(o.opt("segments")),
                marks = parseMarks(o.opt("marks")),
                stats = TrackStats.from(parseObject(o.opt("stats"))),
                status = o.optString("status", "draft"),
                likes = o.optInt("likes", 0),
                views = o.optInt("views", 0),
                created = o.optLong("created", System.currentTimeMillis() / 1000),
                pointsN = o.optInt("points_n", parsePoints(o.opt("points")).size),
                bookmarked = o.optBoolean("bookmarked", false),
            )
        }
    }
}
