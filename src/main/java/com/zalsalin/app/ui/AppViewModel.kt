/*
 * Holds the app's shared screen state and turns user actions into calls on the API client, the
 * local track store and the recording singleton. Each list or flag lives in a private
 * MutableStateFlow and is exposed read-only; a network call runs in viewModelScope and, on its
 * Result, either replaces or patches a flow or writes a user-facing text into message. Local data
 * is read first and merged with server data by serverId, so device-only fields such as localId and
 * bookmarked survive a refresh. Most actions that change server data first check that a user is
 * signed in, and several then reload the feed, rides or SOS lists.
 */
package com.zalsalin.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.Achievement
import com.zalsalin.app.data.Achievements
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.Attempt
import com.zalsalin.app.data.ChatMessage
import com.zalsalin.app.data.Feedback
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.MapPerson
import com.zalsalin.app.data.RecordingManager
import com.zalsalin.app.data.RecordingState
import com.zalsalin.app.data.ReportItem
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.RideRequest
import com.zalsalin.app.data.SecureToken
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrailStatsSummary
import com.zalsalin.app.data.UpdateManager
import com.zalsalin.app.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built from the Application, so it keeps only the application context; store, api and updates are
 * created once per view model and share that store.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val context: Context = app.applicationContext
    val store = LocalStore(context)
    val api = ApiClient(store)
    /**
     * The update manager gets the same ApiClient, so update checks go through the same client and
     * store as every other request.
     */
    val updates = UpdateManager(context, api)

    /** Состояние записи трека. */
    val recording: StateFlow<RecordingState> = RecordingManager.state

    /**
     * Seeded synchronously from the store, so the first frame already shows saved tracks;
     * refreshLocal re-reads the store into this flow after each local write.
     */
    private val _localTracks = MutableStateFlow(store.loadTracks())
    val localTracks = _localTracks.asStateFlow()

    private val _publicTracks = MutableStateFlow<List<Track>>(emptyList())
    val publicTracks = _publicTracks.asStateFlow()

    /**
     * Tracks shown on the map for the feed: the first six feed items fetched in detail, or stored
     * tracks with at least two points when none of those could be loaded.
     */
    private val _mapTracks = MutableStateFlow<List<Track>>(emptyList())
    val mapTracks = _mapTracks.asStateFlow()

    /**
     * Map layer from loadMapTracks: cloud map tracks plus stored tracks the server did not return,
     * deduplicated by serverId or localId.
     */
    private val _mapAllTracks = MutableStateFlow<List<Track>>(emptyList())
    val mapAllTracks = _mapAllTracks.asStateFlow()

    private val _pendingTracks = MutableStateFlow<List<Track>>(emptyList())
    val pendingTracks = _pendingTracks.asStateFlow()

    private val _feedback = MutableStateFlow<List<Feedback>>(emptyList())
    val feedback = _feedback.asStateFlow()

    private val _reports = MutableStateFlow<List<ReportItem>>(emptyList())
    val reports = _reports.asStateFlow()

    private val _selectedTrack = MutableStateFlow<Track?>(null)
    val selectedTrack = _selectedTrack.asStateFlow()

    private val _attempts = MutableStateFlow<List<Attempt>>(emptyList())
    val attempts = _attempts.asStateFlow()

    private val _rides = MutableStateFlow<List<Ride>>(emptyList())
    val rides = _rides.asStateFlow()
    private val _rideChat = MutableStateFlow<List<ChatMessage>>(emptyList())
    val rideChat = _rideChat.asStateFlow()
    private val _rideRequests = MutableStateFlow<List<RideRequest>>(emptyList())
    val rideRequests = _rideRequests.asStateFlow()
    private val _sosList = MutableStateFlow<List<SosRequest>>(emptyList())
    val sosList = _sosList.asStateFlow()
    private val _mapPeople = MutableStateFlow<List<MapPerson>>(emptyList())
    val mapPeople = _mapPeople.asStateFlow()
    /**
     * Whether the server reports the user as visible on the shared map; it is reset to false on
     * logout and when no one is signed in.
     */
    private val _showOnMap = MutableStateFlow(false)
    val showOnMap = _showOnMap.asStateFlow()

    private val _chat = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chat = _chat.asStateFlow()

    /**
     * Internal rather than private, so code in the same module can set the signed-in user; null
     * means signed out, and many actions return early on null.
     */
    internal val _user = MutableStateFlow(store.user())
    val user = _user.asStateFlow()

    /**
     * Starts from the saved category; refreshFeed replaces it whenever a category is passed and
     * saveSettings writes it together with the store.
     */
    private val _feedCategory = MutableStateFlow(store.category)
    val feedCategory = _feedCategory.asStateFlow()

    private val _pendingReference = MutableStateFlow<Track?>(null)
    val pendingReference = _pendingReference.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /**
     * Internal so the finished-track save path can drive it; true while a save or upload coroutine
     * is running.
     */
    internal val _saving = MutableStateFlow(false)
    val saving = _saving.asStateFlow()

    /**
     * One pending toast-like text; each new result overwrites it, and clearMessage resets it after
     * it is shown.
     */
    internal val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private val _darkTheme = MutableStateFlow(store.darkTheme)
    val darkTheme = _darkTheme.asStateFlow()

    private val _apiBase = MutableStateFlow(store.apiBase)
    val apiBase = _apiBase.asStateFlow()

    private val _serverCheck = MutableStateFlow<String?>(null)
    val serverCheck = _serverCheck.asStateFlow()

    /**
     * Update state starts with only the last check time from the store; checking, info, progress,
     * downloaded and error are filled in by checkUpdates and downloadUpdate.
     */
    private val _update = MutableStateFlow(UpdateUi(lastChecked = store.lastUpdateCheck))
    val update = _update.asStateFlow()

    init {
        // The recording singleton is loaded before anything reads recording, then local tracks are
        // re-read and the map visibility flag is fetched if a user is signed in.
        RecordingManager.ensureLoaded(context)
        refreshLocal()
        refreshMyLocation()
    }

    // ───── счётчики владельца / достижения / статистика ─────

    /** Локальные треки текущего владельца (без закладок и без чужих треков). */
    fun ownedTracks(): List<Track> {
        // Signed-out users own nothing. A track counts as owned when it is not a bookmark and
        // either has no owner (recorded here before upload) or has the current user's id.
        val me = _user.value ?: return emptyList()
        return _localTracks.value.filter { t ->
            !t.bookmarked && (t.ownerId == null || t.ownerId == me.id)
        }
    }

    /**
     * A computed getter, not a flow: achievements are rebuilt on every read from the current owned
     * tracks and joined ride count, with user id 0 when signed out.
     */
    val achievements: List<Achievement>
        get() = Achievements.compute(ownedTracks(), joinedRides(), _user.value?.id ?: 0)

    val summary: TrailStatsSummary
        get() = Achievements.summary(ownedTracks(), joinedRides(), _user.value?.id ?: 0)

    /** Число поездок, где пользователь участвовал. */
    private fun joinedRides(): Int {
        // Counts loaded rides whose members contain the user's id; it reflects only the rides
        // currently in the rides flow, so it is 0 until loadRides succeeds.
        val me = _user.value?.id ?: return 0
        return _rides.value.count { me in it.members }
    }

    // ───── вход / регистрация ─────
    fun login(login: String, password: String, onDone: (Boolean) -> Unit) {
        // Blank input is rejected before any request and onDone(false) is still called, so the
        // caller always gets exactly one callback.
        if (login.isBlank() || password.isBlank()) {
            _message.value = "Введите email и пароль"
            onDone(false); return
        }
        viewModelScope.launch {
            // On success the token and user are saved through the store before the flow changes,
            // then map visibility is re-read for the new account.
            api.login(login, password)
                .onSuccess { auth ->
                    store.signIn(auth.user, auth.token)
                    _user.value = auth.user
                    refreshMyLocation()
                    _message.value = "С возвращением, ${auth.user.name}"
                    onDone(true)
                }
                .onFailure { e -> _message.value = e.message ?: "Не удалось войти"; onDone(false) }
        }
    }

    fun requestRegistration(
        name: String, email: String, phone: String, password: String,
        termsAccepted: Boolean,
        onDone: (Boolean) -> Unit,
    ) {
        // Registration needs accepted terms; the flag is also passed to the server request.
        if (!termsAccepted) {
            _message.value = "Примите условия пользования"
            onDone(false); return
        }
        viewModelScope.launch {
            api.requestRegistration(name, email, phone, password, termsAccepted)
                .onSuccess { _message.value = "Код отправлен на $email"; onDone(true) }
                .onFailure { e -> _message.value = e.message ?: "Не удалось отправить код"; onDone(false) }
        }
    }

    /**
     * A successful code check signs the user in directly, so no separate login is needed after
     * registration.
     */
    fun confirmRegistration(email: String, code: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            api.confirmRegistration(email, code).onSuccess { result ->
                store.signIn(result.user, result.token)
                _user.value = result.user
                _message.value = "Аккаунт создан"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось подтвердить код"
                onDone(false)
            }
        }
    }

    fun requestPasswordReset(email: String, onDone: (Boolean) -> Unit) {
        if (email.isBlank()) { _message.value = "Введите email"; onDone(false); return }
        viewModelScope.launch {
            api.requestPasswordReset(email).onSuccess {
                // The text is the same whether or not the account exists, because the success
                // result is all the client sees.
                _message.value = "Если аккаунт существует, код отправлен на $email"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось отправить код"
                onDone(false)
            }
        }
    }

    fun confirmPasswordReset(email: String, code: String, password: String, onDone: (Boolean) -> Unit) {
        // Checked locally before the request: the code must be exactly 6 characters and the
        // password at least 8, e.g. "12345" or "pass123" return false without a network call.
        if (code.length != 6 || password.length < 8) {
            _message.value = "Введите код из 6 цифр и пароль не короче 8 символов"
            onDone(false)
            return
        }
        viewModelScope.launch {
            api.confirmPasswordReset(email, code, password).onSuccess {
                _message.value = "Пароль изменён. Войдите с новым паролем"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось сменить пароль"
                onDone(false)
            }
        }
    }

    fun logout() {
        // The server logout is wrapped in runCatching, so local sign-out, hiding from the map and
        // clearing people markers happen even if that call throws.
        viewModelScope.launch { runCatching { api.logout() }; store.signOut(); _user.value = null; _showOnMap.value = false; _mapPeople.value = emptyList(); _message.value = "Вы вышли из аккаунта" }
    }

    fun deleteAccount(onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Local session and stored login are cleared only after the server confirms deletion;
            // on failure the user stays signed in.
            api.deleteAccount().onSuccess { store.signOut(); SecureToken.clearLogin(context); _user.value = null; _message.value = "Аккаунт удалён"; onDone(true) }
                .onFailure { _message.value = it.message ?: "Не удалось удалить аккаунт"; onDone(false) }
        }
    }

    fun saveSettings(apiBase: String, dark: Boolean, category: String) {
        val cleaned = apiBase.trim().trimEnd('/')
        if (!cleaned.startsWith("https://")) { _message.value = "Нужен защищённый адрес https:// (сертификат уже встроен в приложение)"; return }
        // Nothing is saved when the address is rejected; otherwise store and flows are updated
        // together so the screen matches the stored settings.
        store.apiBase = cleaned; store.darkTheme = dark; store.category = category; _apiBase.value = cleaned; _darkTheme.value = dark; _feedCategory.value = category; _message.value = "Настройки сохранены"
    }

    fun probeServer() {
        viewModelScope.launch {
            _serverCheck.value = "Проверяем…"
            // The placeholder is shown first, then replaced by the probe result, which is computed
            // on the IO dispatcher.
            _serverCheck.value = withContext(Dispatchers.IO) {
                probeServerText()
            }
        }
    }

    fun refreshLocal() {
        _localTracks.value = store.loadTracks()
    }

    /**
     * Returns nothing when signed out. Merges own local tracks with server copies owned by the
     * user from all three server lists, keeps only tracks with two or more points, and drops
     * duplicates by serverId or, for unsent tracks, localId.
     */
    fun myMapTracks(local: List<Track> = _localTracks.value): List<Track> {
        val id = _user.value?.id ?: return emptyList()
        // Own local tracks (not bookmarks), plus server tracks owned by the current user
        val own = local.filter { !it.bookmarked && (it.ownerId == null || it.ownerId == id) }
        val server = (_publicTracks.value + _mapTracks.value + _mapAllTracks.value).filter { it.ownerId == id }
        // distinctBy keeps the first occurrence, so a local copy wins over its server copy with
        // the same serverId, e.g. local {serverId 7} and feed {serverId 7} yield the local one.
        return (own + server)
            .filter { it.points.size > 1 }
            .distinctBy { it.serverId ?: it.localId }
    }

    /**
     * Skips the request when signed out; each remote track is written into the store, then the
     * local list is reloaded once at the end.
     */
    fun loadMyTracks() {
        if (_user.value == null) return
        viewModelScope.launch {
            api.myTracks().onSuccess { remote ->
                val byServerId = store.loadTracks()
                    .filter { it.serverId != null }
                    .associateBy { it.serverId }
                // Lookup by serverId keeps the local id stable, so a re-download updates the
                // stored row instead of adding a second copy.
                remote.forEach { track ->
                    // Keep the local id and bookmark flag of an already stored copy
                    val local = byServerId[track.serverId]
                    store.upsertTrack(
                        if (local != null) track.copy(localId = local.localId, bookmarked = local.bookmarked) else track
                    )
                }
                refreshLocal()
            }
        }
    }

    fun refreshFeed(category: String? = null, query: String = "", top: Boolean = false) {
        // A null category means keep the current one; a passed value also becomes the new current
        // category.
        val nextCategory = category ?: _feedCategory.value
        _feedCategory.value = nextCategory
        _loading.value = true
        viewModelScope.launch {
            api.tracks(nextCategory, query, "published", top)
                .onSuccess { apiTracks ->
                    // Keep the local id and bookmark flag of tracks already stored on the device
                    val localState = store.loadTracks()
                    // Each feed item is matched by a linear search over stored tracks; a match
                    // takes over its localId and bookmarked flag.
                    _publicTracks.value = apiTracks.map { apiTrack ->
                        val local = localState.firstOrNull { it.serverId != null && it.serverId == apiTrack.serverId }
                        if (local == null) apiTrack else apiTrack.copy(localId = local.localId, bookmarked = local.bookmarked)
                    }
                    // Only the first six feed items are fetched in full, one request after another
                    // inside this coroutine; a failed detail request is dropped by getOrNull.
                    val detailedForMap = apiTracks
                        .take(6)
                        .mapNotNull { track ->
                            track.serverId?.let { id -> api.track(id, includeStoredPoints = false).getOrNull() }
                        }
                    // When none of the six could be fetched, the map falls back to stored tracks
                    // with at least two points.
                    _mapTracks.value = if (detailedForMap.isNotEmpty()) detailedForMap else store.loadTracks().filter { it.points.size > 1 }
                }
                .onFailure {
                    // Offline fallback shows stored published tracks; a blank category matches
                    // every category.
                    _publicTracks.value = store.loadTracks().filter {
                        it.status == "published" && (nextCategory.isBlank() || it.category == nextCategory)
                    }
                    _mapTracks.value = store.loadTracks().filter { it.points.size > 1 }
                    _message.value = "Офлайн: показываем сохранённые треки"
                }
            // Reset after either branch, since onSuccess and onFailure both run before this line
            // in the same coroutine.
            _loading.value = false
        }
    }

    /** Загрузить треки для карты с опциональным фильтром. */
    fun loadMapTracks(category: String = "") {
        viewModelScope.launch {
            api.mapTracks(category).onSuccess { cloud ->
                // Объединяем: облачные треки + локальные с ≥2 точками.
                val local = store.loadTracks().filter { it.points.size > 1 }
                // Убираем локальные, которые уже пришли с сервера (дедупликация по serverId).
                val localUnique = local.filter { l -> cloud.none { c -> c.serverId != null && c.serverId == l.serverId } }
                // Cloud tracks come first, so distinctBy keeps the cloud version when a key
                // appears twice.
                _mapAllTracks.value = (cloud + localUnique).distinctBy { it.serverId ?: it.localId }
            }.onFailure {
                _mapAllTracks.value = store.loadTracks().filter { it.points.size > 1 }
            }
        }
    }

    /**
     * The passed track is shown at once and old attempts are cleared; a track without serverId
     * stays local and nothing is fetched.
     */
    fun openTrack(track: Track) {
        _selectedTrack.value = track
        _attempts.value = emptyList()
        val serverId = track.serverId ?: return
        viewModelScope.launch {
            api.track(serverId).onSuccess {
                // Сохраняем локальные поля, обновляем серверные.
                _selectedTrack.value = it.copy(localId = track.localId, status = track.status, bookmarked = track.bookmarked)
                // Обновляем счётчики в списках публичных треков и карты.
                _publicTracks.value = _publicTracks.value.map { t ->
                    if (t.serverId == serverId) t.copy(likes = it.likes, views = it.views) else t
                }
                _mapTracks.value = _mapTracks.value.map { t ->
                    if (t.serverId == serverId) t.copy(likes = it.likes, views = it.views) else t
                }
            }
            // Attempts are requested after the detail call whether or not that call succeeded.
            api.attempts(serverId).onSuccess { _attempts.value = it }
        }
    }

    fun like(track: Track) {
        val serverId = track.serverId ?: return
        viewModelScope.launch {
            // The server returns the new like count; only the selected track and the feed list are
            // patched, while the map list keeps its count until the next openTrack or refresh.
            api.like(serverId).onSuccess { likes ->
                _selectedTrack.value = _selectedTrack.value?.let {
                    if (it.serverId == serverId) it.copy(likes = likes) else it
                }
                _publicTracks.value = _publicTracks.value.map {
                    if (it.serverId == serverId) it.copy(likes = likes) else it
                }
            }.onFailure {
                _message.value = it.message ?: "Не удалось поставить лайк"
            }
        }
    }

    fun bookmark(track: Track) {
        // Bookmarking is purely local: the store gets the copy and the local list is reloaded,
        // with no server call.
        store.addBookmark(track)
        refreshLocal()
        _selectedTrack.value = _selectedTrack.value?.copy(bookmarked = true)
        _message.value = "Сохранено для оффлайна"
    }

    fun updateTrack(track: Track, title: String, descr: String, tags: List<String>, weather: String, onDone: (Boolean) -> Unit) {
        // A blank title keeps the old one; description, tags and weather are replaced even when
        // empty.
        val updated = track.copy(title = title.ifBlank { track.title }, descr = descr, tags = tags, weather = weather)
        // The local copy is written before the server request, so an edit is kept on the device
        // even if the upload fails.
        store.upsertTrack(updated)
        refreshLocal()
        _selectedTrack.value = updated
        val serverId = updated.serverId
        if (serverId == null) {
            _message.value = "Трек обновлён локально"
            onDone(true)
            return
        }
        viewModelScope.launch {
            api.updateTrack(updated).onSuccess {
                // The server's version replaces the stored one but keeps the local id, so the
                // stored row is updated rather than duplicated.
                store.upsertTrack(it.copy(localId = updated.localId))
                refreshLocal()
                _selectedTrack.value = it.copy(localId = updated.localId)
                _message.value = "Трек обновлён"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось обновить трек"
                onDone(false)
            }
        }
    }

    fun deleteLocal(track: Track) {
        // The local copy is removed first and the selection is cleared; a track that never reached
        // the server ends here.
        store.removeTrack(track.localId)
        refreshLocal()
        _selectedTrack.value = null
        val id = track.serverId ?: run {
            _message.value = "Трек удалён"
            return
        }
        viewModelScope.launch {
            api.deleteTrack(id)
                .onSuccess {
                    // After a server delete the track is removed from the feed and both map lists,
                    // without reloading them.
                    _publicTracks.value = _publicTracks.value.filterNot { it.serverId == id }
                    _mapTracks.value = _mapTracks.value.filterNot { it.serverId == id }
                    _mapAllTracks.value = _mapAllTracks.value.filterNot { it.serverId == id }
                    _message.value = "Трек удалён с сервера"
                }
                .onFailure { _message.value = it.message ?: "Локальная копия удалена, сервер недоступен" }
        }
    }

    /**
     * deleteSos and closeSos both drop the item from the SOS list on success; they differ only in
     * the server call and the message.
     */
    fun deleteSos(sos: SosRequest) {
        viewModelScope.launch {
            api.deleteSos(sos.id)
                .onSuccess {
                    _sosList.value = _sosList.value.filterNot { it.id == sos.id }
                    _message.value = "SOS удалён"
                }
                .onFailure { _message.value = it.message ?: "Не удалось удалить SOS" }
        }
    }

    fun closeSos(sos: SosRequest) {
        viewModelScope.launch {
            api.closeSos(sos.id)
                .onSuccess {
                    _sosList.value = _sosList.value.filterNot { it.id == sos.id }
                    _message.value = "SOS закрыт"
                }
                .onFailure { _message.value = it.message ?: "Не удалось закрыть SOS" }
        }
    }

    /**
     * Sends all ride fields at once, then reloads the ride list instead of patching the item
     * locally.
     */
    fun updateRide(
        ride: Ride,
        title: String,
        descr: String,
        dt: String,
        maxp: Int,
        category: String,
        trackId: Long?,
        isOpen: Boolean
    ) {
        viewModelScope.launch {
            api.updateRide(ride.id, title, descr, dt, maxp, category, trackId, isOpen)
                .onSuccess {
                    loadRides()
                    _message.value = "Событие обновлено"
                }.onFailure {
                    _message.value = it.message ?: "Не удалось обновить событие"
                }
        }
    }

    /**
     * The ride is removed locally only after the server confirms the delete.
     */
    fun deleteRide(ride: Ride) {
        viewModelScope.launch {
            api.deleteRide(ride.id)
                .onSuccess {
                    _rides.value = _rides.value.filterNot { it.id == ride.id }
                    _message.value = "Событие удалено"
                }
                .onFailure { _message.value = it.message ?: "Не удалось удалить событие" }
        }
    }

    fun saveFinishedTrack(
        title: String,
        descr: String,
        weather: String,
        tags: List<String>,
        publish: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        // Only a finished recording can be saved; without one the caller gets onDone(false) and
        // saving is never set.
        val track = finishedTrack() ?: run {
            _message.value = "Нет завершённого трека"
            onDone(false)
            return
        }
        _saving.value = true
        viewModelScope.launch {
            // Clears any old message so only this save's result is shown.
            _message.value = null
            // Any exception here goes to onFailure and leaves the finished recording untouched.
            // saveFinishedTrackBody stores the track on the phone, uploads it when publishing,
            // reloads the local list and the feed, and sets the message.
            runCatching {
                saveFinishedTrackBody(title, tags, track, descr, weather, publish) { saved ->
                    if (saved) {
                        // The finished recording and saved session are cleared only when saving
                        // reported success, so a failed save can be retried from the same
                        // recording.
                        RecordingManager.consumeFinished()
                        store.clearSession()
                    }
                    onDone(saved)
                }
            }.onFailure {
                _message.value = it.message ?: "Не удалось сохранить"
                onDone(false)
            }
            // Reset after the body returns or throws, in the same coroutine.
            _saving.value = false
        }
    }

    fun publishLocal(track: Track) {
        // Uploading needs an account; the saving flag is not touched when signed out.
        if (_user.value == null) { _message.value = "Войдите, чтобы отправить трек"; return }
        _saving.value = true
        viewModelScope.launch {
            uploadTrack(track).onSuccess { uploaded ->
                store.upsertTrack(uploaded)
                refreshLocal()
                // Replace the selected track only if it is the one just uploaded
                _selectedTrack.value = _selectedTrack.value?.takeIf { it.localId != track.localId } ?: uploaded.takeIf { _selectedTrack.value != null }
                _message.value = "Трек отправлен на проверку"
                refreshFeed()
            }.onFailure { _message.value = it.message ?: "Не удалось отправить" }
            _saving.value = false
        }
    }

    /**
     * Returns a copy of the track marked "pending" with the current user as owner; the store is
     * not written here, callers do that.
     */
    internal suspend fun uploadTrack(track: Track): Result<Track> {
        val serverId = track.serverId
        val userId = _user.value?.id
        if (serverId != null) {
            // A track already on the server is only submitted for review; with no signed-in user
            // the old owner id is kept.
            return api.submitTrack(serverId).map { track.copy(ownerId = userId ?: track.ownerId, status = "pending") }
        }
        // New track: create it on the server first, then submit it for review
        return api.createTrack(track).mapCatching { id ->
            api.submitTrack(id).getOrThrow()
            track.copy(serverId = id, ownerId = userId, status = "pending")
        }
    }

    fun sendFeedback(text: String, contact: String, onDone: (Boolean) -> Unit) {
        if (_user.value == null) { _message.value = "Войдите, чтобы написать разработчику"; onDone(false); return }
        viewModelScope.launch {
            api.sendFeedback(text, contact)
                .onSuccess { _message.value = "Сообщение отправлено разработчику"; onDone(true) }
                .onFailure { _message.value = it.message ?: "Не удалось отправить сообщение"; onDone(false) }
        }
    }

    /**
     * Only admins load feedback; for others the call does nothing and the list stays as it was.
     */
    fun loadFeedback() { if (_user.value?.isAdmin == true) viewModelScope.launch { api.feedback().onSuccess { _feedback.value = it }.onFailure { _message.value = it.message ?: "Не удалось загрузить сообщения" } } }
    fun markFeedbackRead(item: Feedback) {
        viewModelScope.launch {
            api.markFeedbackRead(item.id)
                .onSuccess { _feedback.value = _feedback.value.map { if (it.id == item.id) it.copy(read = true) else it }; _message.value = "Обратная связь отмечена как просмотренная" }
                .onFailure { _message.value = it.message ?: "Не удалось отметить" }
        }
    }

    fun report(targetType: String, targetId: Long, reason: String, text: String) {
        if (_user.value == null) {
            _message.value = "Войдите, чтобы отправить жалобу"
            return
        }
        viewModelScope.launch {
            api.report(targetType, targetId, reason, text)
                .onSuccess { _message.value = "Жалоба отправлена модератору" }
                .onFailure { _message.value = it.message ?: "Не удалось отправить жалобу" }
        }
    }

    /**
     * The name is used only for the message; after a block the feed, rides and SOS lists are
     * reloaded so the server can leave out that user's content.
     */
    fun blockUser(userId: Long, name: String = "") {
        if (_user.value == null) {
            _message.value = "Войдите, чтобы блокировать пользователя"
            return
        }
        viewModelScope.launch {
            api.blockUser(userId)
                .onSuccess {
                    _message.value = if (name.isBlank()) "Пользователь заблокирован" else "$name заблокирован"
                    refreshFeed()
                    loadRides()
                    loadSos()
                }
                .onFailure { _message.value = it.message ?: "Не удалось заблокировать пользователя" }
        }
    }

    fun unblockUser(userId: Long) {
        viewModelScope.launch {
            api.unblockUser(userId)
                .onSuccess {
                    _message.value = "Пользователь разблокирован"
                    refreshFeed()
                    loadRides()
                    loadSos()
                }
                .onFailure { _message.value = it.message ?: "Не удалось разблокировать" }
        }
    }

    fun loadReports() {
        // Reports are loaded only for admins; others return without a message.
        if (_user.value?.isAdmin != true) return
        viewModelScope.launch {
            api.reports()
                .onSuccess { _reports.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить жалобы" }
        }
    }

    fun resolveReport(item: ReportItem, action: String) {
        viewModelScope.launch {
            api.resolveReport(item.id, action)
                .onSuccess {
                    _reports.value = _reports.value.filterNot { row -> row.id == item.id }
                    // Only "remove" and "ban" have their own text; any other action is reported as
                    // a declined complaint.
                    _message.value = when (action) {
                        "remove" -> "Контент удалён"
                        "ban" -> "Пользователь заблокирован"
                        else -> "Жалоба отклонена"
                    }
                    // The moderation queue and feed are reloaded because resolving a report can
                    // remove content from both.
                    loadPending()
                    refreshFeed()
                }
                .onFailure { _message.value = it.message ?: "Не удалось обработать жалобу" }
        }
    }

    fun loadPending() {
        _loading.value = true
        viewModelScope.launch {
            // Moderation queue: tracks with status "pending", with no category and an empty query.
            api.tracks(null, "", "pending")
                .onSuccess { _pendingTracks.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить очередь" }
            _loading.value = false
        }
    }

    /**
     * Tracks without serverId cannot be moderated and are ignored; the feed is reloaded so an
     * approved track appears.
     */
    fun moderate(track: Track, approve: Boolean) {
        val id = track.serverId ?: return
        viewModelScope.launch {
            api.moderate(id, approve)
                .onSuccess {
                    // Drop the reviewed item from the queue
                    _pendingTracks.value = _pendingTracks.value.filterNot { it.serverId == id }
                    _message.value = if (approve) "Трек опубликован" else "Трек отклонён"
                    refreshFeed()
                }
                .onFailure { _message.value = it.message ?: "Ошибка модерации" }
        }
    }

    /**
     * Recording controls pass straight through to RecordingManager with the application context;
     * their results come back through the recording state flow.
     */
    fun startRecording(category: String, reference: Track? = null) =
        RecordingManager.start(context, category, reference)

    /**
     * The pending reference is only held here; it is passed to startRecording by the caller.
     */
    fun setReference(track: Track) { _pendingReference.value = track }
    fun clearReference() { _pendingReference.value = null }
    fun restoreRecording() = RecordingManager.restore(context)

    fun pauseRecording() = RecordingManager.pause(context)

    fun resumeRecording() = RecordingManager.resume(context)

    fun addMark(text: String) = RecordingManager.addMark(context, text)

    fun finishRecording(): Track? = RecordingManager.finish(context)

    fun discardRecording() = RecordingManager.discard(context)

    /** Acknowledge the finished-session summary after the user reviewed it. */
    fun acknowledgeSummary() = RecordingManager.consumeFinished()

    fun clearRecordingError() = RecordingManager.clearError()

    fun dismissRestored() = RecordingManager.clearRestoredFlag()

    /** Finished session awaiting the post-ride summary. */
    private fun finishedTrack(): Track? = RecordingManager.state.value.finished

    /** Reference track of the finished session. */
    internal fun finishedReference(): Track? = RecordingManager.state.value.finishedReference

    // ----- Ride organizing -----

    fun loadRides(category: String? = null) {
        // Shared loading flag with the feed and SOS loads; whichever finishes first resets it.
        _loading.value = true
        viewModelScope.launch {
            api.rides(category)
                .onSuccess { _rides.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить события" }
            _loading.value = false
        }
    }

    fun createRide(
        title: String, descr: String, dt: String,
        maxp: Int, category: String, trackId: Long?,
        isOpen: Boolean
    ) {
        if (_user.value == null) { _message.value = "Войдите, чтобы создать событие"; return }
        // Title and date must be non-empty; other fields are sent as given.
        if (title.isBlank() || dt.isBlank()) {
            _message.value = "Нужны название и дата"; return
        }
        viewModelScope.launch {
            api.createRide(
                title, descr, dt, maxp, category, trackId, isOpen
            )
                .onSuccess { _message.value = "Событие создано"; loadRides() }
                .onFailure { _message.value = it.message ?: "Не удалось создать событие" }
        }
    }

    fun joinRide(ride: Ride) {
        if (_user.value == null) { _message.value = "Войдите, чтобы присоединиться"; return }
        viewModelScope.launch {
            // The server answers with the ride's members and the user's status; status "pending"
            // means the request waits for the organizer, any other status is shown as joined.
            api.joinRide(ride.id)
                .onSuccess { u ->
                    _rides.value = _rides.value.map {
                        if (it.id == ride.id) it.copy(members = u.members, status = u.status) else it
                    }
                    _message.value = if (u.status == "pending") "Заявка отправлена организатору"
                        else "Вы записаны"
                }
                .onFailure { _message.value = it.message ?: "Не удалось записаться" }
        }
    }

    // ---- Events ----
    fun leaveRide(ride: Ride) {
        viewModelScope.launch {
            api.leaveRide(ride.id)
                .onSuccess { riders ->
                    _rides.value = _rides.value.map { current ->
                        if (current.id == ride.id) {
                            // Leaving sets the status to "none" locally and takes the member list
                            // from the server reply.
                            current.copy(members = riders, status = "none")
                        } else {
                            current
                        }
                    }
                    _message.value = "Вы вышли из события"
                }
                .onFailure { _message.value = it.message ?: "Не удалось выйти" }
        }
    }

    fun setRideOpen(ride: Ride, open: Boolean) {
        viewModelScope.launch {
            api.setRideOpen(ride.id, open)
                .onSuccess {
                    // Only the isOpen flag of the matching ride is changed locally after the
                    // server accepts it.
                    _rides.value = _rides.value.map { current ->
                        if (current.id == ride.id) current.copy(isOpen = open) else current
                    }
                    _message.value = if (open) "Запись открыта" else "Запись закрыта"
                }
                .onFailure { _message.value = it.message ?: "Не удалось изменить запись" }
        }
    }

    fun loadRideRequests(ride: Ride) {
        viewModelScope.launch {
            api.rideRequests(ride.id)
                .onSuccess { _rideRequests.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить заявки" }
        }
    }

    fun decideRideRequest(ride: Ride, request: RideRequest, approve: Boolean) {
        viewModelScope.launch {
            api.decideRideRequest(ride.id, request.userId, approve)
                .onSuccess { response ->
                    _rideRequests.value = response
                    loadRides()
                    _message.value = if (approve) "Участие подтверждено" else "Заявка отклонена"
                }
                .onFailure { _message.value = it.message ?: "Не удалось обработать заявку" }
        }
    }

    /**
     * Failures are ignored here, so the chat keeps its previous messages if loading fails.
     */
    fun loadRideChat(rideId: Long) {
        viewModelScope.launch {
            api.rideChat(rideId)
                .onSuccess { _rideChat.value = it }
        }
    }

    fun clearRideChat() { _rideChat.value = emptyList() }

    fun sendRideChat(rideId: Long, text: String) {
        if (text.isBlank()) return
        viewModelScope.launch {
            // After a successful send the whole chat is reloaded rather than appending the message
            // locally.
            api.sendRideChat(rideId, text)
                .onSuccess { loadRideChat(rideId) }
        }
    }

    // ---- SOS ----
    fun loadSos() {
        _loading.value = true
        viewModelScope.launch {
            // Both loadSos and loadMapSos request the list with true; loadSos also shows loading
            // and error messages, loadMapSos stays silent.
            api.sosList(true)
                .onSuccess { _sosList.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить SOS" }
            _loading.value = false
        }
    }

    fun loadMapPeople() {
        // Signed out users see no people markers; the list is cleared rather than left stale.
        if (_user.value == null) {
            _mapPeople.value = emptyList()
            return
        }
        viewModelScope.launch {
            api.mapPeople().onSuccess { _mapPeople.value = it }
        }
    }

    fun loadMapSos() {
        if (_user.value == null) return
        viewModelScope.launch {
            api.sosList(true).onSuccess { _sosList.value = it }
        }
    }

    fun refreshMyLocation() {
        if (_user.value == null) {
            _showOnMap.value = false
            return
        }
        viewModelScope.launch {
            // Only the visible flag of the server-side location is used; the coordinates are not
            // stored here.
            api.myLocation().onSuccess { location ->
                _showOnMap.value = location.visible
            }
        }
    }

    fun setShowOnMap(visible: Boolean) {
        if (_user.value == null) {
            _message.value = "Войдите, чтобы показывать себя на карте"
            return
        }
        // Coordinates 0.0, 0.0 mean no fix was found; turning visibility on is refused then, but
        // turning it off is still sent.
        val (lat, lon) = currentMapLocation()
        if (visible && lat == 0.0 && lon == 0.0) {
            _message.value = "Нет GPS-координат. Разрешите геолокацию и попробуйте снова"
            return
        }
        viewModelScope.launch {
            api.setMyLocation(lat, lon, visible)
                .onSuccess {
                    _showOnMap.value = visible
                    if (visible) {
                        _message.value = "Вы видны на общей карте"
                        loadMapPeople()
                    } else {
                        val id = _user.value?.id
                        // After hiding, only the user's own marker is removed from the people
                        // list.
                        _mapPeople.value = _mapPeople.value.filterNot { it.id == id }
                        _message.value = "Вы скрыты с общей карты"
                    }
                }
                .onFailure { _message.value = it.message ?: "Не удалось изменить видимость на карте" }
        }
    }

    fun publishMyLocation() {
        // Sends a position only when signed in and visible, and never sends 0.0, 0.0.
        if (_user.value == null || !_showOnMap.value) return
        val (lat, lon) = currentMapLocation()
        if (lat == 0.0 && lon == 0.0) return
        viewModelScope.launch {
            api.setMyLocation(lat, lon, true)
        }
    }

    // Prefers the latest recorded track point; falls back to the last known location.
    private fun currentMapLocation(): Pair<Double, Double> {
        val live = recording.value.points.lastOrNull()
        // A recorded point is used only if both coordinates are finite and not both zero, e.g.
        // (0.0, 0.0) or NaN falls back to the last known location.
        return if (live != null && live.lat.isFinite() && live.lon.isFinite() && (live.lat != 0.0 || live.lon != 0.0)) {
            live.lat to live.lon
        } else {
            lastKnownLocation()
        }
    }

    fun createSos(text: String, phone: String) {
        if (_user.value == null) {
            _message.value = "Войдите, чтобы создать SOS"
            return
        }
        // Uses only the last known location, not the recording, so it is 0.0, 0.0 when no
        // permission or fix is available.
        val (lat, lon) = lastKnownLocation()
        viewModelScope.launch {
            api.createSos(text, phone, lat, lon)
                .onSuccess {
                    _message.value = "SOS опубликован — рядом есть люди"
                    loadSos()
                }
                .onFailure { _message.value = it.message ?: "Не удалось создать SOS" }
        }
    }

    fun helpSos(sos: SosRequest) {
        if (_user.value == null) { _message.value = "Войдите, чтобы помочь"; return }
        viewModelScope.launch {
            api.helpSos(sos.id).onSuccess { helpers ->
                _sosList.value = _sosList.value.map {
                    if (it.id == sos.id) it.copy(helpers = helpers) else it
                }
                loadChat(sos.id)
                _message.value = "Отмечено: вы едете помогать"
            }.onFailure { _message.value = it.message ?: "Не удалось отметить" }
        }
    }

    fun loadChat(sosId: Long) {
        viewModelScope.launch { api.chat(sosId).onSuccess { _chat.value = it } }
    }

    fun sendChat(sosId: Long, text: String) {
        if (text.isBlank()) return
        viewModelScope.launch { api.sendChat(sosId, text).onSuccess { loadChat(sosId) } }
    }

    private fun lastKnownLocation(): Pair<Double, Double> {
        // Only fine location permission is checked; without it the result is 0.0, 0.0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return 0.0 to 0.0
        val lm = context.getSystemService(LocationManager::class.java) ?: return 0.0 to 0.0
        // GPS is tried first and then the network provider; runCatching turns an exception from
        // either call into null.
        val loc: Location? = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        return loc?.let { it.latitude to it.longitude } ?: (0.0 to 0.0)
    }

    fun checkUpdates(silent: Boolean = false) {
        // Silent checks are skipped if the last one was under 30 * 60 * 1000 = 1,800,000 ms ago,
        // e.g. checked 20 minutes ago returns early.
        val now = System.currentTimeMillis()
        // Silent checks run at most once every 30 minutes
        if (silent && now - store.lastUpdateCheck < 30 * 60 * 1000L) return
        // A check already running blocks another one, silent or not.
        if (_update.value.checking) return

        _update.value = _update.value.copy(checking = true, error = null)
        viewModelScope.launch {
            updates.check()
                .onSuccess { info ->
                    store.lastUpdateCheck = System.currentTimeMillis()
                    _update.value = _update.value.copy(
                        checking = false,
                        info = info,
                        error = null,
                        lastChecked = store.lastUpdateCheck
                    )
                    // A null info means no newer version; that text is shown only for checks the
                    // user started.
                    if (info == null && !silent) _message.value = "Установлена последняя версия"
                }
                .onFailure {
                    _update.value = _update.value.copy(checking = false, error = it.message)
                    if (!silent) _message.value = it.message ?: "Не удалось проверить обновления"
                }
        }
    }

    fun downloadUpdate() {
        val info = _update.value.info ?: return
        // A non-null progress means a download is already running, so a second tap does nothing.
        if (_update.value.progress != null) return

        _update.value = _update.value.copy(progress = 0f, error = null)
        viewModelScope.launch {
            // Each progress callback writes the first value into the state; the other two values
            // are ignored.
            updates.download(info) { progress, _, _ ->
                _update.value = _update.value.copy(progress = progress, error = null)
            }.onSuccess { file ->
                _update.value = _update.value.copy(progress = null, downloaded = file)
                // The installer is opened straight after a successful download.
                installUpdate()
            }.onFailure {
                _update.value = _update.value.copy(progress = null, error = it.message)
                _message.value = it.message ?: "Не удалось скачать обновление"
            }
        }
    }

    fun installUpdate() {
        val file = _update.value.downloaded ?: return
        updates.install(file)
            .onSuccess { _message.value = "Открываем установщик" }
            .onFailure { error ->
                if (error is UpdateManager.InstallPermissionMissing) {
                    _message.value = error.message
                    updates.openInstallSettings()
                } else {
                    _message.value = error.message ?: "Не удалось установить"
                }
            }
    }

    fun dismissUpdate() {
        // The version code is remembered as dismissed before the info is hidden.
        _update.value.info?.let { store.updateDismissedCode = it.versionCode }
        _update.value = _update.value.copy(info = null)
    }

    /**
     * Both lines are fixed strings returned as written, not read from the build.
     */
    fun versionLine(): String = "3.3.0-internal (304) · release"

    fun buildLine(): String = "2026-10-28 15:43 · local"

    fun clearMessage() { _message.value = null }
    fun showMessage(text: String) { _message.value = text }
}
