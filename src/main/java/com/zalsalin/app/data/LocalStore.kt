/*
 * Keeps the app's local state in two places: small values such as the signed-in user and settings
 * live in SharedPreferences, while the track library and an in-progress recording snapshot are
 * JSON files in the app's files directory. Track changes read the whole file, edit the list in
 * memory and write it all back. The synchronized methods share one lock on this instance, so those
 * load-modify-save cycles don't interleave. Both files are written through writeAtomic, and read
 * failures turn into an empty list or null rather than an exception.
 */
package com.zalsalin.app.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * All persistent local state: prefs (session, settings) and JSON files for the
 * track library + the crash-recovery snapshot.
 */
class LocalStore(context: Context) {
    /**
     * The application context is held so the store never keeps an Activity alive; token storage
     * receives it as well.
     */
    val app: Context = context.applicationContext
    private val prefs = app.getSharedPreferences("zalsalin", Context.MODE_PRIVATE)
    private val tracksFile = File(app.filesDir, "tracks.json")
    private val sessionFile = File(app.filesDir, "recording_session.json")

    init {
        prefs.edit().putInt("last_version", 304).apply()
    }

    // ── prefs: session & settings ──
    var apiBase: String
        get() = "https://api.example:9432"
        set(_) { /* ignored: the base URL is fixed */ }

    /**
     * The token is not kept in prefs but handed to SecureToken; signOut clears it by saving an
     * empty string.
     */
    var token: String
        get() = SecureToken.load(app)
        set(v) { SecureToken.save(app, v) }

    /**
     * Zero is the signed-out default, and user() treats any uid of zero or below as no session.
     */
    var uid: Long
        get() = prefs.getLong("uid", 0)
        set(v) { prefs.edit().putLong("uid", v).apply() }

    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(v) { prefs.edit().putString("user_name", v).apply() }

    var isAdmin: Boolean
        get() = prefs.getBoolean("is_admin", false)
        set(v) { prefs.edit().putBoolean("is_admin", v).apply() }

    var darkTheme: Boolean
        get() = prefs.getBoolean("dark_theme", true)
        set(v) { prefs.edit().putBoolean("dark_theme", v).apply() }

    var category: String
        get() = prefs.getString("category", "moto_offroad") ?: "moto_offroad"
        set(v) { prefs.edit().putString("category", v).apply() }

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) { prefs.edit().putBoolean("onboarded", v).apply() }

    var lastUpdateCheck: Long
        get() = prefs.getLong("last_update_check", 0L)
        set(v) { prefs.edit().putLong("last_update_check", v).apply() }

    var pendingUpdateCode: Int
        get() = prefs.getInt("pending_update_code", 0)
        set(v) { prefs.edit().putInt("pending_update_code", v).apply() }

    var updateDismissedCode: Int
        get() = prefs.getInt("update_dismissed_code", 0)
        set(v) { prefs.edit().putInt("update_dismissed_code", v).apply() }

    fun user(): User? {
        if (uid <= 0) return null
        return User(id = uid, name = userName.ifBlank { "Участник" }, isAdmin = isAdmin)
    }

    fun signIn(user: User, sessionToken: String) {
        // Each setter applies its own prefs edit, so these fields are written as separate edits,
        // not one transaction.
        uid = user.id; userName = user.name; isAdmin = user.isAdmin; this.token = sessionToken
    }

    fun signOut() { uid = 0; userName = ""; isAdmin = false; token = "" }

    // ── track library: tracks.json ──
    @Synchronized
    fun loadTracks(): List<Track> {
        // A missing or malformed file gives an empty library, while single entries that aren't
        // objects or fail Track.fromJson are dropped and the rest kept.
        if (!tracksFile.exists()) return emptyList()
        return try {
            val arr = JSONArray(tracksFile.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                runCatching { Track.fromJson(o) }.getOrNull() } }
                .sortedByDescending { it.created }
        } catch (_: Exception) { emptyList() }
    }

    @Synchronized
    fun saveTracks(tracks: List<Track>) {
        val arr = JSONArray(); tracks.forEach { arr.put(it.toLocalJson()) }
        writeAtomic(tracksFile, arr.toString())
    }

    @Synchronized
    fun upsertTrack(track: Track): List<Track> {
        val list = loadTracks().toMutableList()
        val idx = list.indexOfFirst { it.localId == track.localId }
        // A matching localId is replaced in place and a new track goes to the front, but the sort
        // on created then sets the final order, newest first.
        if (idx >= 0) list[idx] = track else list.add(0, track)
        list.sortByDescending { it.created }
        saveTracks(list)
        return list
    }

    @Synchronized
    fun removeTrack(localId: String): List<Track> {
        val list = loadTracks().filterNot { it.localId == localId }
        saveTracks(list)
        return list
    }

    /**
     * Every call re-reads and parses the whole file.
     */
    fun findTrack(localId: String): Track? = loadTracks().find { it.localId == localId }

    /** Bookmark a track into the local library. */
    fun addBookmark(track: Track): Track {
        // Server tracks may have a blank localId, so one is derived from serverId, e.g. 42 gives
        // "srv-42", letting repeat bookmarks of that track update the same entry.
        val saved = track.copy(
            localId = track.localId.ifBlank { "srv-" + track.serverId },
            status = if (track.status == "draft") "published" else track.status,
            bookmarked = true,
        )
        upsertTrack(saved)
        return saved
    }

    // ── stats ──
    fun totalKm(tracks: List<Track> = loadTracks()) = tracks.sumOf { it.stats.distM } / 1000.0
    fun totalMarks(tracks: List<Track> = loadTracks()) = tracks.sumOf { it.marks.size }
    fun distinctCategories(tracks: List<Track> = loadTracks()) = tracks.map { it.category }.distinct().size

    // ── crash-recovery snapshot: recording_session.json ──
    @Synchronized
    fun saveSession(snapshot: RecordingSnapshot) {
        writeAtomic(sessionFile, snapshot.toJson().toString())
    }

    @Synchronized
    fun loadSession(): RecordingSnapshot? {
        if (!sessionFile.exists()) return null
        // An unreadable or corrupt snapshot returns null, the same as having none.
        return try { RecordingSnapshot.fromJson(JSONObject(sessionFile.readText())) }
        catch (_: Exception) { null }
    }

    @Synchronized
    fun clearSession() { runCatching { sessionFile.delete() } }

    /**
     * Counts bytes of the two JSON files only; prefs are not included.
     */
    fun localDataSize(): Long = (if (tracksFile.exists()) tracksFile.length() else 0) +
        (if (sessionFile.exists()) sessionFile.length() else 0)

    private fun writeAtomic(file: File, text: String) {
        try {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            // If the rename fails the text is written to the target directly and the temp removed;
            // any exception is swallowed, so callers get no sign a save failed.
            if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
        } catch (_: Exception) { /* best-effort persistence */ }
    }

}
