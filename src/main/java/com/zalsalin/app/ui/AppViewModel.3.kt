package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val store = LocalStore(application)
    val api = ApiClient()

    private val _localTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _publicTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _mapTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _mapAllTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _user = MutableStateFlow<User?>(null)
    private val _feedCategory = MutableStateFlow("")
    private val _loading = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    private val _serverCheck = MutableStateFlow("API не проверялся")

    fun probeServer() {
        viewModelScope.launch {
            _serverCheck.value = "Проверяем…"
            // The status check runs on the IO dispatcher, so network work stays off the main
            // thread.
            val result = withContext(Dispatchers.IO) {
                serverStatusText()
            }
            _serverCheck.value = result
        }
    }

    fun refreshLocal() {
        _localTracks.value = store.loadTracks()
    }

    fun myMapTracks(local: List<Track> = _localTracks.value): List<Track> {
        // With no signed-in user the map list is empty, even if local tracks exist.
        val id = _user.value?.id ?: return emptyList()
        // Own local tracks (not bookmarks), plus server tracks owned by the current user
        val own = local.filter { !it.bookmarked && (it.ownerId == null || it.ownerId == id) }
        val server = (_publicTracks.value + _mapTracks.value + _mapAllTracks.value).filter { it.ownerId == id }
        // Own tracks come first, so when a local copy and a server copy share a serverId,
        // distinctBy keeps the local one. Tracks with fewer than two points cannot be drawn and
        // are dropped.
        return (own + server)
            .filter { it.points.size > 1 }
            .distinctBy { it.serverId ?: it.localId }
    }

    fun loadMyTracks() {
        if (_user.value == null) return
        viewModelScope.launch {
            // A failed request leaves the stored tracks unchanged and shows no message.
            api.myTracks().onSuccess { remote ->
                val byServerId = store.loadTracks()
                    .filter { it.serverId != null }
                    .associateBy { it.serverId }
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
        // A null category keeps the current one. An empty string means all categories, as the
        // offline filter treats blank that way.
        val nextCategory = category ?: _feedCategory.value
        _feedCategory.value = nextCategory
        _loading.value = true
        viewModelScope.launch {
            val remote = api.tracks(nextCategory, query, "published", top)
            remote
                .onSuccess { apiTracks ->
                    // Keep the local id and bookmark flag of tracks already stored on the device
                    val localState = store.loadTracks()
                    _publicTracks.value = apiTracks.map { apiTrack ->
                        val local = localState.firstOrNull { it.serverId != null && it.serverId == apiTrack.serverId }
                        if (local == null) apiTrack else apiTrack.copy(localId = local.localId, bookmarked = local.bookmarked)
                    }
                    // Only the first six feed tracks get a detail request each. A failed request
                    // is dropped, not reported.
                    val detailedForMap = apiTracks
                        .take(6)
                        .mapNotNull { track ->
                            track.serverId?.let { id -> api.track(id, includeStoredPoints = false).getOrNull() }
                        }
                    // If none of the detail requests succeed, the map shows every stored track
                    // with at least two points.
                    _mapTracks.value = if (detailedForMap.isNotEmpty()) detailedForMap else store.loadTracks().filter { it.points.size > 1 }
                }
                .onFailure {
                    _publicTracks.value = store.loadTracks().filter {
                        it.status == "published" && (nextCategory.isBlank() || it.category == nextCategory)
                    }
                    _mapTracks.value = store.loadTracks().filter { it.points.size > 1 }
                    _message.value = "Офлайн: показываем сохранённые треки"
                }
            // This runs after either branch, so the loading flag is cleared on failure too.
            _loading.value = false
        }
    }

}
