/*
 * Wraps every server endpoint as a suspend function that returns a Result. Each goes through call:
 * open builds the HTTPS connection with the certificate-only socket factory, timeouts and the
 * current bearer token. call then sends an optional JSON body on the IO dispatcher, turns a status
 * of 400 or more into a failure, and hands the reply text to a parse lambda. The list, json, q and
 * auth helpers shape arguments and replies. downloadApk reuses open but streams bytes to a file.
 * The only shared state is the lazily built socket factory, plus the token and base read from
 * LocalStore on each request.
 */
package com.zalsalin.app.data

import com.zalsalin.app.R
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's REST client: HTTPS + JSON to [LocalStore.apiBase], the session token as a bearer
 * token. Only the server certificate built into the app (res/raw/api_cert) is trusted.
 */
class ApiClient(private val store: LocalStore) {

    /**
     * Built once, on the first request, and reused by every connection. The trust store holds only
     * the certificate read from the raw resource, so a server whose chain does not lead to that
     * certificate fails the TLS handshake and the request fails.
     */
    private val ssl by lazy {
        val cert = store.app.resources.openRawResource(R.raw.api_cert).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        // load(null, null) initialises an empty keystore; without it setCertificateEntry would
        // throw because the store is not loaded.
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("api", cert) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
    }

    private fun open(method: String, path: String): HttpsURLConnection {
        // An absolute https URL is used as given. Anything else is appended to the base with its
        // trailing slashes removed, so a base ending in "/" plus "/api/me" still yields a single
        // slash.
        val url = if (path.startsWith("https://")) path else store.apiBase.trimEnd('/') + path
        // The cast fails with ClassCastException for a non-https URL; inside call and downloadApk
        // that becomes a failed Result.
        return (URL(url).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = ssl
            requestMethod = method
            // Allows 15 s to connect and 30 s of silence per read. The read limit does not cap the
            // whole exchange, so a slow APK download can run longer.
            connectTimeout = 15000; readTimeout = 30000
            // The token is read on each open, so a login or logout takes effect on the next
            // request; a blank token sends no Authorization header at all.
            if (store.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${store.token}")
        }
    }

    /** One request: JSON body out, reply text in; an HTTP error becomes a failure with the server's text. */
    private suspend fun <T> call(method: String, path: String, body: JSONObject? = null, parse: (String) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = open(method, path)
                try {
                    if (body != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Kotlin's toByteArray encodes as UTF-8, matching the declared charset.
                        conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    // Reading responseCode completes the request, so the body must already be
                    // written by this point.
                    val code = conn.responseCode
                    // Success bodies come from inputStream and error bodies from errorStream; a
                    // null stream reads as an empty string.
                    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
                    // A 400 reply whose body has an "error" field fails with that field's text. A
                    // body without that key, or one that is not JSON, falls back to the generic
                    // text with the status code.
                    if (code >= 400) throw IOException(runCatching { JSONObject(text).getString("error") }.getOrElse { "Ошибка сервера: HTTP $code" })
                    // parse runs inside runCatching, so a malformed reply also ends up as a failed
                    // Result rather than an exception.
                    parse(text)
                } finally { conn.disconnect() }
            }
        }

    /**
     * Expects a top-level JSON array whose elements are all objects; one non-object element makes
     * the whole parse throw. An empty array gives an empty list.
     */
    private fun <T> list(text: String, from: (JSONObject) -> T): List<T> {
        val arr = JSONArray(text)
        return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }

    /**
     * Form-encodes query values, so a space becomes + and & becomes %26. tracks passes an empty
     * string for a null category, sending category= with no value.
     */
    private fun q(v: String) = URLEncoder.encode(v, "UTF-8")
    /**
     * A null value is stored as JSONObject.NULL, because put with a plain null removes the key.
     * The server therefore sees an explicit null, e.g. track_id: null for a ride with no track.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    /**
     * Only user.id and token are required and throw when missing; the other user fields fall back
     * to optString and optBoolean defaults.
     */
    private fun auth(text: String): AuthResult {
        val o = JSONObject(text); val u = o.getJSONObject("user")
        return AuthResult(User(u.getLong("id"), u.optString("name"), u.optBoolean("is_admin"), u.optString("email"), u.optString("phone")), o.getString("token"))
    }

    /**
     * Reads the user from LocalStore without touching the network.
     */
    fun currentUser(): User? = store.user()

    // ── account ──
    suspend fun login(login: String, password: String) = call("POST", "/api/auth/login", json("login" to login, "password" to password), ::auth)
    /**
     * Only starts registration, with Unit as the result; the account and token come from
     * confirmRegistration.
     */
    suspend fun requestRegistration(name: String, email: String, phone: String, password: String, termsAccepted: Boolean) =
        call("POST", "/api/auth/register", json("name" to name, "email" to email, "phone" to phone, "password" to password, "terms" to termsAccepted)) {}
    suspend fun confirmRegistration(email: String, code: String) = call("POST", "/api/auth/register/confirm", json("email" to email, "code" to code), ::auth)
    suspend fun requestPasswordReset(email: String) = call("POST", "/api/auth/reset", json("email" to email)) {}
    suspend fun confirmPasswordReset(email: String, code: String, password: String) =
        call("POST", "/api/auth/reset/confirm", json("email" to email, "code" to code, "password" to password)) {}
    suspend fun logout() = call("POST", "/api/auth/logout") {}
    suspend fun deleteAccount() = call("DELETE", "/api/me") {}

    // ── tracks ──
    suspend fun tracks(category: String?, query: String, status: String, top: Boolean = false) =
        call("GET", "/api/tracks?category=${q(category ?: "")}&q=${q(query)}&status=${q(status)}" + (if (top) "&top=1" else "")) { list(it, Track::fromJson) }
    suspend fun myTracks() = call("GET", "/api/tracks/mine") { list(it, Track::fromJson) }
    suspend fun mapTracks(category: String) = call("GET", "/api/tracks/map?category=${q(category)}") { list(it, Track::fromJson) }
    /**
     * points=0 asks the server to leave the stored points out of the reply.
     */
    suspend fun track(id: Long, includeStoredPoints: Boolean = true) =
        call("GET", "/api/tracks/$id?points=${if (includeStoredPoints) 1 else 0}") { Track.fromJson(JSONObject(it)) }
    /**
     * Returns only the new server id, not the created track.
     */
    suspend fun createTrack(track: Track) = call("POST", "/api/tracks", track.toApiJson()) { JSONObject(it).getLong("id") }
    /**
     * The path uses track.serverId, so the track must already exist on the server.
     */
    suspend fun updateTrack(track: Track) = call("PUT", "/api/tracks/${track.serverId}", track.toApiJson()) { Track.fromJson(JSONObject(it)) }
    suspend fun deleteTrack(id: Long) = call("DELETE", "/api/tracks/$id") {}
    suspend fun submitTrack(id: Long) = call("POST", "/api/tracks/$id/submit") {}
    suspend fun moderate(id: Long, approve: Boolean) = call("POST", "/api/tracks/$id/moderate", json("approve" to approve)) {}
    suspend fun like(id: Long) = call("POST", "/api/tracks/$id/like") { JSONObject(it).getInt("likes") }
    suspend fun attempts(id: Long) = call("GET", "/api/tracks/$id/attempts") { list(it, Attempt::from) }
    suspend fun addAttempt(id: Long, durS: Double) = call("POST", "/api/tracks/$id/attempts", json("dur_s" to durS)) {}

    // ── rides ──
    suspend fun rides(category: String?) = call("GET", "/api/rides?category=${q(category ?: "")}") { list(it, Ride::from) }
    suspend fun createRide(title: String, descr: String, dt: String, maxp: Int, category: String, trackId: Long?, isOpen: Boolean) =
        call("POST", "/api/rides", json("title" to title, "descr" to descr, "dt" to dt, "maxp" to maxp, "category" to category, "track_id" to trackId, "is_open" to isOpen)) {}
    suspend fun updateRide(id: Long, title: String, descr: String, dt: String, maxp: Int, category: String, trackId: Long?, isOpen: Boolean) =
        call("PUT", "/api/rides/$id", json("title" to title, "descr" to descr, "dt" to dt, "maxp" to maxp, "category" to category, "track_id" to trackId, "is_open" to isOpen)) {}
    suspend fun deleteRide(id: Long) = call("DELETE", "/api/rides/$id") {}
    /**
     * Returns the join status string together with the member ids, both parsed from one reply
     * object.
     */
    suspend fun joinRide(id: Long) = call("POST", "/api/rides/$id/join") {
        val o = JSONObject(it); RideJoinResult(o.getString("status"), parseLongList(o.opt("members")))
    }
    suspend fun leaveRide(id: Long) = call("POST", "/api/rides/$id/leave") { parseLongList(JSONObject(it).opt("members")) }
    suspend fun setRideOpen(id: Long, open: Boolean) = call("POST", "/api/rides/$id/open", json("open" to open)) {}
    suspend fun rideRequests(id: Long) = call("GET", "/api/rides/$id/requests") { list(it, RideRequest::from) }
    /**
     * Unlike most POSTs here, the reply is parsed, as a RideRequest list.
     */
    suspend fun decideRideRequest(rideId: Long, userId: Long, approve: Boolean) =
        call("POST", "/api/rides/$rideId/requests/$userId", json("approve" to approve)) { list(it, RideRequest::from) }
    suspend fun rideChat(id: Long) = call("GET", "/api/rides/$id/chat") { list(it, ChatMessage::from) }
    suspend fun sendRideChat(id: Long, text: String) = call("POST", "/api/rides/$id/chat", json("text" to text)) {}

    // ── SOS and the shared map ──
    suspend fun sosList(openOnly: Boolean) = call("GET", "/api/sos?open=${if (openOnly) 1 else 0}") { list(it, SosRequest::from) }
    suspend fun createSos(text: String, phone: String, lat: Double, lon: Double) =
        call("POST", "/api/sos", json("text" to text, "phone" to phone, "lat" to lat, "lon" to lon)) {}
    suspend fun helpSos(id: Long) = call("POST", "/api/sos/$id/help") { parseLongList(JSONObject(it).opt("helpers")) }
    suspend fun closeSos(id: Long) = call("POST", "/api/sos/$id/close") {}
    suspend fun deleteSos(id: Long) = call("DELETE", "/api/sos/$id") {}
    suspend fun chat(sosId: Long) = call("GET", "/api/sos/$sosId/chat") { list(it, ChatMessage::from) }
    suspend fun sendChat(sosId: Long, text: String) = call("POST", "/api/sos/$sosId/chat", json("text" to text)) {}
    suspend fun mapPeople() = call("GET", "/api/map/people") { list(it, MapPerson::from) }
    suspend fun myLocation() = call("GET", "/api/me/location") { MyLocation.from(JSONObject(it)) }
    suspend fun setMyLocation(lat: Double, lon: Double, visible: Boolean) =
        call("PUT", "/api/me/location", json("lat" to lat, "lon" to lon, "visible" to visible)) {}

    // ── moderation, blocks, feedback ──
    suspend fun report(targetType: String, targetId: Long, reason: String, text: String) =
        call("POST", "/api/reports", json("target_type" to targetType, "target_id" to targetId, "reason" to reason, "text" to text)) {}
    suspend fun reports() = call("GET", "/api/reports") { list(it, ReportItem::from) }
    suspend fun resolveReport(id: Long, action: String) = call("POST", "/api/reports/$id/resolve", json("action" to action)) {}
    suspend fun blockUser(userId: Long) = call("POST", "/api/blocks/$userId") {}
    suspend fun unblockUser(userId: Long) = call("DELETE", "/api/blocks/$userId") {}
    suspend fun sendFeedback(text: String, contact: String) = call("POST", "/api/feedback", json("text" to text, "contact" to contact)) {}
    suspend fun feedback() = call("GET", "/api/feedback") { list(it, Feedback::from) }
    suspend fun markFeedbackRead(id: Long) = call("POST", "/api/feedback/$id/read") {}

    // ── app update ──
    /** The latest release, or null when the server has none. */
    suspend fun appVersion() = call("GET", "/api/app/version") { if (it.isBlank()) null else UpdateInfo.from(JSONObject(it)) }

    /** Streams the APK at [url] (relative to the API base or absolute) into [target]. */
    suspend fun downloadApk(url: String, target: File, onProgress: (Long, Long) -> Unit): Result<File> = withContext(Dispatchers.IO) {
        // Any failure, including the HTTP check below, becomes a failed Result.
        runCatching {
            val conn = open("GET", url)
            try {
                // The status is checked before any file is opened, so an HTTP error leaves target
                // untouched.
                if (conn.responseCode >= 400) throw IOException("Не удалось скачать APK: HTTP ${conn.responseCode}")
                // contentLengthLong is -1 when the server sends no length, and onProgress then
                // receives -1 as total.
                val total = conn.contentLengthLong
                // Creates missing parent directories; if that fails, opening the output stream
                // below throws.
                target.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                        // Each 64 KiB chunk is written before onProgress gets the running byte
                        // count. The callback runs on the IO dispatcher thread, not the main
                        // thread.
                        while (input.read(buf).also { n = it } > 0) { out.write(buf, 0, n); done += n; onProgress(done, total) }
                    }
                }
                target
            } finally { conn.disconnect() }
        }
    }
}
