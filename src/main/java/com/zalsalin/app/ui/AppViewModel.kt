package com.zalsalin.app.ui

import android.app.Application
import android.content.Context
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
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrailStatsSummary
import com.zalsalin.app.data.UpdateManager
import com.zalsalin.app.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class UpdateUi(
    val checking: Boolean = false,
    val available: ApkUpdate? = null,
    val downloading: Boolean = false,
    val progress: Float? = null,
    val error: String? = null,
    /** Время последней проверки обновлений. */
    val checkedAt: Long = 0L,
)

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The application context is used so store, api and updates do not hold a reference to an
     * activity.
     */
    private val context: Context = app.applicationContext
    val store = LocalStore(context)
    val api = ApiClient(store)
    val updates = UpdateManager(context, api)

    /** Состояние записи трека. */
    val recording: StateFlow<RecordingState> = RecordingManager.state

    /**
     * Local tracks are read synchronously while the view model is constructed, so the list is
     * populated before the first collector.
     */
    private val _localTracks = MutableStateFlow(store.loadTracks())
    val localTracks = _localTracks.asStateFlow()

    private val _publicTracks = MutableStateFlow<List<Track>>(emptyList())
    val publicTracks = _publicTracks.asStateFlow()

    private val _mapTracks = MutableStateFlow<List<Track>>(emptyList())
    val mapTracks = _mapTracks.asStateFlow()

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
    private val _showOnMap = MutableStateFlow(false)
    val showOnMap = _showOnMap.asStateFlow()

    private val _chat = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chat = _chat.asStateFlow()

    private val _user = MutableStateFlow(store.user())
    val user = _user.asStateFlow()

    private val _feedCategory = MutableStateFlow(store.category)
    val feedCategory = _feedCategory.asStateFlow()

    private val _pendingReference = MutableStateFlow<Track?>(null)
    val pendingReference = _pendingReference.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving = _saving.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private val _darkTheme = MutableStateFlow(store.darkTheme)
    val darkTheme = _darkTheme.asStateFlow()

    private val _apiBase = MutableStateFlow(store.apiBase)
    val apiBase = _apiBase.asStateFlow()

    private val _serverCheck = MutableStateFlow<String?>(null)
    val serverCheck = _serverCheck.asStateFlow()

    /**
     * Seeded from the stored time so the last check survives a restart. 0 means no check has been
     * recorded.
     */
    private val _update = MutableStateFlow(UpdateUi(checkedAt = store.lastUpdateCheck))
    val update = _update.asStateFlow()

    init {
        com.zalsalin.app.data.RecordingManager.ensureLoaded(context)
        refreshLocal()
        refreshMyLocation()
    }

    // ───── счётчики владельца / достижения / статистика ─────

    /** Локальные треки текущего владельца (без закладок и без чужих треков). */
    fun ownedTracks(): List<Track> {
        // Without a signed-in user nothing counts as owned. Tracks with a null ownerId are treated
        // as the current user's; tracks owned by another id are excluded.
        val me = _user.value ?: return emptyList()
        return _localTracks.value.filter { t ->
            !t.bookmarked && (t.ownerId == null || t.ownerId == me.id)
        }
    }

    /**
     * Recomputed on every read from the current flows, not cached. When signed out both inputs are
     * empty or 0, and 0 stands in for the user id.
     */
    val achievements: List<Achievement>
        get() = Achievements.compute(ownedTracks(), joinedRides(), _user.value?.id ?: 0)

    val summary: TrailStatsSummary
        get() = Achievements.summary(ownedTracks(), joinedRides(), _user.value?.id ?: 0)

    /** Число поездок, где пользователь участвовал. */
    private fun joinedRides(): Int {
        // Signed out gives 0 joined rides, whatever is in the rides list.
        val me = _user.value?.id ?: return 0
        return _rides.value.count { me in it.members }
    }

    // ───── вход / регистрация ─────
    fun login(login: String, password: String, onDone: (Boolean) -> Unit) {
        // Blank input is rejected before any network call, and onDone(false) fires synchronously.
        if (login.isBlank() || password.isBlank()) {
            _message.value = "Введите email и пароль"
            onDone(false); return
        }
        viewModelScope.launch {
            // Credentials are saved to store before _user changes and before refreshMyLocation
            // runs. Calls made through api, which shares this store, therefore come after sign-in
            // is persisted.
            api.login(login, password)
                .onSuccess { auth ->
                    store.signIn(auth.user, auth.token)
                    _user.value = auth.user
                    refreshMyLocation()
                    _message.value = "С возвращением, ${auth.user.name}"
                    // Callbacks run inside viewModelScope, which dispatches on the main thread.
                    // onDone is always called exactly once, with true only on success.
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
        // Only the terms flag is checked locally. Name, email, phone and password go to the server
        // as given, and its error text, when present, is shown.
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

}
