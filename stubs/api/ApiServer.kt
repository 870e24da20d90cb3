// Stand-in for the app's REST backend (not part of the app): a small in-memory HTTPS + JSON server on
// the paths and fields ApiClient and the models' parsers use. E-mail codes go to its log (stdout) and
// to lastCode() for tests in the same JVM. TLS key: stubs/api/api-key.p12 (its certificate ships as
// res/raw/api_cert.pem). Standalone: main(--port 9432 --admin EMAIL --release DIR), bound to 127.0.0.1.
// The release folder holds release.json (versionCode, versionName, releaseNotes …) and one .apk; size and
// SHA-256 are computed from the file. No folder (or no release.json) → no newer version (HTTP 204).
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class HttpError(val code: Int, message: String) : Exception(message)

class ApiServer(
    val port: Int = 9432,
    private val adminEmail: String? = null,
    private val releaseDir: File? = null,
    private val keystore: File = File("stubs/api/api-key.p12"),
) {
    private class Account(val id: Long, var name: String, val email: String, val phone: String, var hash: String, val salt: ByteArray, var banned: Boolean = false)
    private class Pending(val name: String, val phone: String, val hash: String, val salt: ByteArray, val code: String, val until: Long)
    private class Code(val code: String, val until: Long)
    private class Msg(val id: Long, val userId: Long, val text: String, val created: Long)
    private class TrackRec(val id: Long, val ownerId: Long, var data: JSONObject, var status: String = "draft", val created: Long = now()) {
        val likes = mutableSetOf<Long>(); var views = 0; val attempts = mutableListOf<Triple<Long, Long, Double>>()
    }
    private class RideRec(val id: Long, val ownerId: Long, var data: JSONObject, var open: Boolean, val created: Long = now()) {
        val members = mutableListOf(ownerId); val pending = linkedMapOf<Long, Long>(); val chat = mutableListOf<Msg>()
    }
    private class SosRec(val id: Long, val ownerId: Long, val text: String, val phone: String, val lat: Double, val lon: Double, val created: Long = now()) {
        var open = true; val helpers = mutableListOf<Long>(); val chat = mutableListOf<Msg>()
    }
    private class Location(val lat: Double, val lon: Double, val visible: Boolean, val updated: Long)
    private class Report(val id: Long, val reporterId: Long, val type: String, val targetId: Long, val reason: String, val text: String, val created: Long = now())
    private class FeedbackRec(val id: Long, val userId: Long, val text: String, val contact: String, val created: Long = now()) { var read = false }

    private var nextId = 1L
    private val accounts = linkedMapOf<Long, Account>()
    private val pendingSignups = mutableMapOf<String, Pending>()
    private val resetCodes = mutableMapOf<String, Code>()
    private val lastCodes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Long>()
    private val tracks = linkedMapOf<Long, TrackRec>()
    private val rides = linkedMapOf<Long, RideRec>()
    private val sos = linkedMapOf<Long, SosRec>()
    private val locations = mutableMapOf<Long, Location>()
    private val reports = linkedMapOf<Long, Report>()
    private val blocks = mutableMapOf<Long, MutableSet<Long>>()
    private val feedback = linkedMapOf<Long, FeedbackRec>()
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    /** The last e-mail code sent to [email] (registration or password reset). */
    @Synchronized fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    fun start(): ApiServer {
        val pass = "zalsalin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // the default provider: under Robolectric that is Conscrypt, which the JDK's own TLS can't run next to
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { handle(it) }
            start()
        }
        log("listening on https://127.0.0.1:$port (admin: ${adminEmail ?: "none"}, release: ${releaseDir ?: "none"})")
        return this
    }

    fun stop() { server?.let { it.stop(0); (it.executor as? ExecutorService)?.shutdownNow() }; server = null }

    private fun log(s: String) = println("[api] $s")

    private fun handle(ex: HttpExchange) {
        try {
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "").take(2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            if (ex.requestMethod == "GET" && ex.requestURI.path == "/api/app/latest.apk") return sendApk(ex)
            val reply = synchronized(this) { route(ex.requestMethod, ex.requestURI.path, query, body, token) }
            send(ex, if (reply == null) 204 else 200, reply?.toString() ?: "")
        } catch (e: HttpError) {
            send(ex, e.code, JSONObject().put("error", e.message).toString())
        } catch (e: Exception) {
            log("error: $e")
            send(ex, 400, JSONObject().put("error", "Неверный запрос").toString())
        }
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun sendApk(ex: HttpExchange) {
        val apk = release()?.second ?: throw HttpError(404, "Обновлений нет")
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, apk.length())
        ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
    }

    /** release.json and the .apk of the release folder, or null when there is none. */
    private fun release(): Pair<JSONObject, File>? {
        val info = releaseDir?.let { File(it, "release.json") }?.takeIf { it.isFile } ?: return null
        val apk = releaseDir.listFiles { f -> f.name.endsWith(".apk") }?.firstOrNull() ?: return null
        return JSONObject(info.readText()) to apk
    }

    // ── helpers ──
    private fun err(code: Int, msg: String): Nothing = throw HttpError(code, msg)
    private fun hash(password: String, salt: ByteArray): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
            .joinToString("") { "%02x".format(it) }
    private fun newCode() = "%06d".format(random.nextInt(1_000_000))
    private fun sendCode(email: String, code: String, what: String) { lastCodes[email] = code; log("mail to $email: $what code $code (valid 15 min)") }
    private fun newToken(userId: Long) = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }.also { tokens[it] = userId }
    private fun isAdmin(a: Account?) = a != null && adminEmail != null && a.email.equals(adminEmail.trim(), true)
    private fun userJson(a: Account) = JSONObject().put("id", a.id).put("name", a.name).put("email", a.email).put("phone", a.phone).put("is_admin", isAdmin(a))
    private fun auth(a: Account) = JSONObject().put("token", newToken(a.id)).put("user", userJson(a))
    private fun name(id: Long) = accounts[id]?.name ?: "Участник"
    private fun hidden(me: Account?, authorId: Long) = me != null && blocks[me.id]?.contains(authorId) == true
    private fun str(b: JSONObject, k: String) = b.optString(k, "").trim()
    private fun arr(items: List<JSONObject>) = JSONArray(items)
    private fun ok() = JSONObject().put("ok", true)
    private fun chatJson(me: Account?, chat: List<Msg>) = arr(chat.filterNot { hidden(me, it.userId) }.map {
        JSONObject().put("id", it.id).put("user_id", it.userId).put("name", name(it.userId)).put("text", it.text).put("created", it.created)
    })

    private fun trackJson(t: TrackRec, points: Boolean?): JSONObject {
        val o = JSONObject(t.data.toString())
        val all = t.data.optJSONArray("points") ?: JSONArray()
        o.remove("points")
        when (points) {
            true -> o.put("points", all)
            // without stored points: a thinned preview (at most 100 points) so a map can still draw the line
            false -> { val step = maxOf(1, (all.length() + 99) / 100); o.put("points", JSONArray((0 until all.length() step step).map { all.get(it) })) }
            null -> {}
        }
        return o.put("id", t.id).put("owner_id", t.ownerId).put("owner", name(t.ownerId)).put("status", t.status)
            .put("likes", t.likes.size).put("views", t.views).put("created", t.created).put("points_n", all.length())
    }

    private fun rideJson(me: Account?, r: RideRec) = JSONObject(r.data.toString()).put("id", r.id).put("owner_id", r.ownerId).put("owner", name(r.ownerId))
        .put("track_title", r.data.optLong("track_id").let { tracks[it]?.data?.optString("title") } ?: "")
        .put("members", JSONArray(r.members)).put("is_open", r.open).put("pending_count", r.pending.size).put("created", r.created)
        .put("my_status", when { me == null -> "none"; me.id == r.ownerId -> "owner"; me.id in r.members -> "member"; me.id in r.pending -> "pending"; else -> "none" })

    private fun requestsJson(r: RideRec) = arr(r.pending.map { (uid, at) -> JSONObject().put("user_id", uid).put("name", name(uid)).put("created", at) })

    private fun sosJson(s: SosRec) = JSONObject().put("id", s.id).put("owner_id", s.ownerId).put("owner", name(s.ownerId)).put("text", s.text)
        .put("phone", s.phone).put("lat", s.lat).put("lon", s.lon).put("helpers", JSONArray(s.helpers)).put("open", s.open)
        .put("status", if (s.open) "open" else "closed").put("created", s.created)

    private fun rideFields(b: JSONObject): JSONObject {
        val title = str(b, "title"); val dt = str(b, "dt"); val maxp = b.optInt("maxp", 10)
        if (title.isEmpty() || dt.isEmpty()) err(400, "Нужны название и дата")
        if (maxp < 1) err(400, "Число участников должно быть больше нуля")
        val trackId = b.optLong("track_id", 0).takeIf { it > 0 }
        if (trackId != null && tracks[trackId]?.status != "published") err(404, "Маршрут не найден")
        return JSONObject().put("title", title).put("descr", str(b, "descr")).put("dt", dt).put("maxp", maxp)
            .put("category", str(b, "category").ifEmpty { "moto_offroad" }).put("track_id", trackId ?: 0)
    }

    /** Owner id and title of a reported target. */
    private fun target(type: String, id: Long): Pair<Long, String>? = when (type) {
        "track" -> tracks[id]?.let { it.ownerId to it.data.optString("title") }
        "ride" -> rides[id]?.let { it.ownerId to it.data.optString("title") }
        "sos" -> sos[id]?.let { it.ownerId to it.text }
        "user" -> accounts[id]?.let { it.id to it.name }
        else -> null
    }

    private fun removeContent(type: String, id: Long) { when (type) { "track" -> tracks.remove(id); "ride" -> rides.remove(id); "sos" -> sos.remove(id) } }

    private fun route(method: String, path: String, query: Map<String, String>, b: JSONObject, token: String?): Any? {
        val segs = path.trim('/').split("/")
        val ids = segs.mapNotNull { it.toLongOrNull() }
        val key = method + " " + segs.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        val viewer = token?.let { tokens[it] }?.let { accounts[it] }
        fun me() = viewer ?: err(401, "Войдите в аккаунт")
        fun admin() = me().also { if (!isAdmin(it)) err(403, "Только для администратора") }
        fun track() = tracks[ids[0]]?.takeIf { it.status == "published" || it.ownerId == viewer?.id || isAdmin(viewer) } ?: err(404, "Трек не найден")
        fun ride() = rides[ids[0]] ?: err(404, "Событие не найдено")
        fun ownRide() = ride().also { if (it.ownerId != me().id) err(403, "Только организатор может это сделать") }
        fun sosRec() = sos[ids[0]] ?: err(404, "SOS не найден")
        fun ownSos() = sosRec().also { if (it.ownerId != me().id && !isAdmin(me())) err(403, "Это не ваш SOS") }
        val email = str(b, "email").lowercase()

        return when (key) {
            // ── accounts ──
            "POST api/auth/register" -> {
                val password = b.optString("password")
                when {
                    !b.optBoolean("terms") -> err(400, "Примите условия пользования")
                    str(b, "name").isEmpty() -> err(400, "Введите имя")
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> err(400, "Неверный email")
                    password.length < 8 -> err(400, "Пароль не короче 8 символов")
                    accounts.values.any { it.email == email } -> err(409, "Этот email уже зарегистрирован")
                }
                val salt = ByteArray(16).also(random::nextBytes)
                val code = newCode()
                pendingSignups[email] = Pending(str(b, "name"), str(b, "phone"), hash(password, salt), salt, code, now() + 15 * 60)
                sendCode(email, code, "registration"); ok()
            }
            "POST api/auth/register/confirm" -> {
                val p = pendingSignups[email]?.takeIf { it.code == str(b, "code") && it.until > now() } ?: err(400, "Неверный или просроченный код")
                if (accounts.values.any { it.email == email }) err(409, "Этот email уже зарегистрирован")
                pendingSignups.remove(email)
                val a = Account(nextId++, p.name, email, p.phone, p.hash, p.salt).also { accounts[it.id] = it }
                log("account ${a.id} <$email> created"); auth(a)
            }
            "POST api/auth/login" -> {
                val login = str(b, "login").lowercase()
                val a = accounts.values.firstOrNull { (it.email == login || (it.phone.isNotEmpty() && it.phone == login)) && it.hash == hash(b.optString("password"), it.salt) }
                    ?: err(401, "Неверный email или пароль")
                if (a.banned) err(403, "Аккаунт заблокирован")
                auth(a)
            }
            "POST api/auth/reset" -> {
                accounts.values.firstOrNull { it.email == email }?.let { val c = newCode(); resetCodes[email] = Code(c, now() + 15 * 60); sendCode(email, c, "password reset") }
                ok()
            }
            "POST api/auth/reset/confirm" -> {
                resetCodes[email]?.takeIf { it.code == str(b, "code") && it.until > now() } ?: err(400, "Неверный или просроченный код")
                val password = b.optString("password")
                if (password.length < 8) err(400, "Пароль не короче 8 символов")
                val a = accounts.values.first { it.email == email }
                a.hash = hash(password, a.salt); resetCodes.remove(email); tokens.values.removeAll { it == a.id }
                ok()
            }
            "POST api/auth/logout" -> { tokens.remove(token); ok() }
            "DELETE api/me" -> {
                val a = me()
                accounts.remove(a.id); tokens.values.removeAll { it == a.id }; locations.remove(a.id)
                tracks.values.removeAll { it.ownerId == a.id }; rides.values.removeAll { it.ownerId == a.id }; sos.values.removeAll { it.ownerId == a.id }
                rides.values.forEach { it.members.remove(a.id); it.pending.remove(a.id) }
                log("account ${a.id} deleted"); ok()
            }
            // ── tracks ──
            "GET api/tracks" -> {
                val status = query["status"].orEmpty().ifEmpty { "published" }
                if (status != "published") admin()
                val category = query["category"].orEmpty(); val q = query["q"].orEmpty().trim().lowercase()
                var list = tracks.values.filter { it.status == status && !hidden(viewer, it.ownerId) && (category.isEmpty() || it.data.optString("category") == category) }
                    .filter { t -> q.isEmpty() || listOf(t.data.optString("title"), t.data.optString("descr"), t.data.optJSONArray("tags")?.join(" ").orEmpty(), name(t.ownerId)).any { q in it.lowercase() } }
                    .sortedByDescending { it.created }
                if (query["top"] == "1") list = list.sortedWith(compareByDescending<TrackRec> { it.likes.size }.thenByDescending { it.views }).take(20)
                arr(list.map { trackJson(it, null) })
            }
            "GET api/tracks/mine" -> { val u = me(); arr(tracks.values.filter { it.ownerId == u.id }.map { trackJson(it, true) }) }
            "GET api/tracks/map" -> {
                val category = query["category"].orEmpty()
                arr(tracks.values.filter { it.status == "published" && !hidden(viewer, it.ownerId) && (category.isEmpty() || it.data.optString("category") == category) }.map { trackJson(it, false) })
            }
            "GET api/tracks/#" -> {
                val t = track(); val full = query["points"] != "0"
                if (full) t.views++
                trackJson(t, full)
            }
            "POST api/tracks" -> {
                val u = me()
                if (str(b, "title").isEmpty()) err(400, "Введите название трека")
                val t = TrackRec(nextId++, u.id, b).also { tracks[it.id] = it }
                JSONObject().put("id", t.id)
            }
            "PUT api/tracks/#" -> {
                val t = track().also { if (it.ownerId != me().id) err(403, "Это не ваш трек") }
                val data = JSONObject(t.data.toString())
                for (k in listOf("title", "descr", "tags", "weather", "category")) if (b.has(k)) data.put(k, b.get(k))
                if ((b.optJSONArray("points")?.length() ?: 0) > 1) for (k in listOf("points", "segments", "marks", "stats")) if (b.has(k)) data.put(k, b.get(k))
                if (data.optString("title").isBlank()) err(400, "Введите название трека")
                t.data = data; trackJson(t, true)
            }
            "DELETE api/tracks/#" -> {
                val t = track().also { if (it.ownerId != me().id && !isAdmin(me())) err(403, "Это не ваш трек") }
                tracks.remove(t.id); ok()
            }
            "POST api/tracks/#/submit" -> {
                val t = track().also { if (it.ownerId != me().id) err(403, "Это не ваш трек") }
                if (t.status == "published") err(409, "Трек уже опубликован")
                t.status = "pending"; ok()
            }
            "POST api/tracks/#/moderate" -> {
                admin(); val t = track()
                if (t.status != "pending") err(409, "Трек не ждёт проверки")
                t.status = if (b.optBoolean("approve")) "published" else "rejected"; ok()
            }
            "POST api/tracks/#/like" -> {
                val u = me(); val t = track()
                if (t.status != "published") err(409, "Трек ещё не опубликован")
                if (!t.likes.add(u.id)) t.likes.remove(u.id)
                JSONObject().put("likes", t.likes.size)
            }
            "GET api/tracks/#/attempts" -> arr(track().attempts.sortedBy { it.third }.map { (id, uid, dur) -> JSONObject().put("id", id).put("name", name(uid)).put("dur_s", dur) })
            "POST api/tracks/#/attempts" -> {
                val u = me(); val t = track(); val dur = b.optDouble("dur_s", 0.0)
                if (t.status != "published") err(409, "Трек ещё не опубликован")
                if (!(dur > 0)) err(400, "Неверное время заезда")
                t.attempts += Triple(nextId++, u.id, dur); ok()
            }
            // ── rides ──
            "GET api/rides" -> {
                val category = query["category"].orEmpty()
                arr(rides.values.filter { !hidden(viewer, it.ownerId) && (category.isEmpty() || it.data.optString("category") == category) }.map { rideJson(viewer, it) })
            }
            "POST api/rides" -> {
                val u = me(); val r = RideRec(nextId++, u.id, rideFields(b), b.optBoolean("is_open", true)).also { rides[it.id] = it }
                rideJson(u, r)
            }
            "PUT api/rides/#" -> {
                val r = ownRide(); r.data = rideFields(b); r.open = b.optBoolean("is_open", r.open)
                if (r.members.size > r.data.getInt("maxp")) err(409, "Участников уже больше, чем мест")
                rideJson(viewer, r)
            }
            "DELETE api/rides/#" -> { val r = ride(); if (r.ownerId != me().id && !isAdmin(me())) err(403, "Только организатор может это сделать"); rides.remove(r.id); ok() }
            "POST api/rides/#/join" -> {
                val u = me(); val r = ride()
                when {
                    u.id in r.members -> err(409, "Вы уже участвуете")
                    u.id in r.pending -> err(409, "Заявка уже отправлена")
                    r.members.size >= r.data.getInt("maxp") -> err(409, "Мест нет")
                }
                if (r.open) r.members += u.id else r.pending[u.id] = now()
                JSONObject().put("status", if (r.open) "member" else "pending").put("members", JSONArray(r.members))
            }
            "POST api/rides/#/leave" -> {
                val u = me(); val r = ride()
                if (u.id == r.ownerId) err(409, "Организатор не может выйти — удалите событие")
                if (!r.members.remove(u.id) && r.pending.remove(u.id) == null) err(409, "Вы не участвуете")
                JSONObject().put("members", JSONArray(r.members))
            }
            "POST api/rides/#/open" -> { ownRide().open = b.optBoolean("open"); ok() }
            "GET api/rides/#/requests" -> requestsJson(ownRide())
            "POST api/rides/#/requests/#" -> {
                val r = ownRide(); val uid = ids[1]
                if (r.pending.remove(uid) == null) err(404, "Заявка не найдена")
                if (b.optBoolean("approve")) {
                    if (r.members.size >= r.data.getInt("maxp")) { r.pending[uid] = now(); err(409, "Мест нет") }
                    r.members += uid
                }
                requestsJson(r)
            }
            "GET api/rides/#/chat" -> ride().let { r -> if (me().id !in r.members) err(403, "Чат доступен участникам события"); chatJson(viewer, r.chat) }
            "POST api/rides/#/chat" -> {
                val r = ride(); val u = me()
                if (u.id !in r.members) err(403, "Чат доступен участникам события")
                if (str(b, "text").isEmpty()) err(400, "Пустое сообщение")
                r.chat += Msg(nextId++, u.id, str(b, "text"), now()); ok()
            }
            // ── SOS and the shared map ──
            "GET api/sos" -> arr(sos.values.filter { (query["open"] != "1" || it.open) && !hidden(viewer, it.ownerId) }.map { sosJson(it) })
            "POST api/sos" -> {
                val u = me()
                if (str(b, "text").isEmpty()) err(400, "Опишите, что случилось")
                val s = SosRec(nextId++, u.id, str(b, "text"), str(b, "phone"), b.optDouble("lat", 0.0), b.optDouble("lon", 0.0)).also { sos[it.id] = it }
                log("SOS ${s.id} from ${u.name}: ${s.text}"); sosJson(s)
            }
            "POST api/sos/#/help" -> {
                val u = me(); val s = sosRec()
                if (!s.open) err(409, "SOS уже закрыт")
                if (s.ownerId == u.id) err(409, "Это ваш SOS")
                if (u.id !in s.helpers) { s.helpers += u.id; s.chat += Msg(nextId++, u.id, "Еду помогать", now()) }
                JSONObject().put("helpers", JSONArray(s.helpers))
            }
            "POST api/sos/#/close" -> { ownSos().open = false; ok() }
            "DELETE api/sos/#" -> { sos.remove(ownSos().id); ok() }
            "GET api/sos/#/chat" -> { me(); chatJson(viewer, sosRec().chat) }
            "POST api/sos/#/chat" -> {
                val u = me(); val s = sosRec()
                if (!s.open) err(409, "SOS уже закрыт")
                if (str(b, "text").isEmpty()) err(400, "Пустое сообщение")
                s.chat += Msg(nextId++, u.id, str(b, "text"), now()); ok()
            }
            "GET api/map/people" -> { me(); arr(locations.filter { (id, l) -> l.visible && id in accounts && !hidden(viewer, id) }.map { (id, l) ->
                JSONObject().put("id", id).put("name", name(id)).put("lat", l.lat).put("lon", l.lon).put("updated", l.updated) }) }
            "GET api/me/location" -> (locations[me().id] ?: Location(0.0, 0.0, false, 0)).let {
                JSONObject().put("visible", it.visible).put("lat", it.lat).put("lon", it.lon).put("updated", it.updated) }
            "PUT api/me/location" -> { locations[me().id] = Location(b.optDouble("lat", 0.0), b.optDouble("lon", 0.0), b.optBoolean("visible"), now()); ok() }
            // ── reports, blocks, feedback ──
            "POST api/reports" -> {
                val u = me(); val type = str(b, "target_type"); val id = b.optLong("target_id")
                target(type, id) ?: err(404, "Не найдено")
                if (str(b, "reason").isEmpty()) err(400, "Укажите причину")
                Report(nextId++, u.id, type, id, str(b, "reason"), str(b, "text")).also { reports[it.id] = it }; ok()
            }
            "GET api/reports" -> { admin(); arr(reports.values.map { r ->
                val (ownerId, title) = target(r.type, r.targetId) ?: (0L to "")
                JSONObject().put("id", r.id).put("reporter", name(r.reporterId)).put("target_type", r.type).put("target_id", r.targetId)
                    .put("reason", r.reason).put("text", r.text).put("target_owner_id", ownerId).put("target_owner", if (ownerId > 0) name(ownerId) else "")
                    .put("target_title", title).put("created", r.created) }) }
            "POST api/reports/#/resolve" -> {
                admin(); val r = reports[ids[0]] ?: err(404, "Жалоба не найдена")
                when (str(b, "action")) {
                    "remove" -> if (r.type == "user") err(400, "Пользователя можно только заблокировать") else removeContent(r.type, r.targetId)
                    "ban" -> { val (ownerId, _) = target(r.type, r.targetId) ?: err(404, "Не найдено")
                        accounts[ownerId]?.let { it.banned = true; tokens.values.removeAll { id -> id == it.id }; locations.remove(it.id) }
                        if (r.type != "user") removeContent(r.type, r.targetId) }
                    "dismiss" -> {}
                    else -> err(400, "Неизвестное действие")
                }
                reports.remove(r.id); ok()
            }
            "POST api/blocks/#" -> { val u = me(); if (ids[0] == u.id) err(400, "Нельзя заблокировать себя"); if (ids[0] !in accounts) err(404, "Пользователь не найден")
                blocks.getOrPut(u.id) { mutableSetOf() } += ids[0]; ok() }
            "DELETE api/blocks/#" -> { blocks[me().id]?.remove(ids[0]); ok() }
            "POST api/feedback" -> {
                val u = me(); if (str(b, "text").isEmpty()) err(400, "Напишите сообщение")
                FeedbackRec(nextId++, u.id, str(b, "text"), str(b, "contact")).also { feedback[it.id] = it }; ok()
            }
            "GET api/feedback" -> { admin(); arr(feedback.values.reversed().map { f -> JSONObject().put("id", f.id).put("owner", name(f.userId))
                .put("contact", f.contact).put("text", f.text).put("created", f.created).put("is_read", if (f.read) 1 else 0) }) }
            "POST api/feedback/#/read" -> { admin(); (feedback[ids[0]] ?: err(404, "Сообщение не найдено")).read = true; ok() }
            // ── app release ──
            "GET api/app/version" -> release()?.let { (info, apk) ->
                JSONObject(info.toString()).put("apkUrl", "/api/app/latest.apk").put("size", apk.length()).put("sha256",
                    MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            }
            else -> err(404, "Не найдено")
        }
    }

    companion object {
        /** Seconds, like Track.created. */
        private fun now() = System.currentTimeMillis() / 1000

        @JvmStatic fun main(args: Array<String>) {
            fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            ApiServer(arg("--port")?.toInt() ?: 9432, arg("--admin"), arg("--release")?.let(::File), File(arg("--keystore") ?: "stubs/api/api-key.p12")).start()
        }
    }
}
