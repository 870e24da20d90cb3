package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.Attempt
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val store = LocalStore(application)
    val api = ApiClient(store)

    private val _publicTracks = MutableStateFlow<List<Track>>(emptyList())

    private val _mapTracks = MutableStateFlow<List<Track>>(emptyList())

    /** Загрузить треки для карты с опциональным фильтром. */
    fun loadMapTracks(category: String = "") {
        viewModelScope.launch {
            api.mapTracks(category).onSuccess { cloud ->
                // Объединяем: облачные треки + локальные с ≥2 точками.
                val local = store.loadTracks().filter { it.points.size > 1 }
                // Убираем локальные, которые уже пришли с сервера (дедупликация по serverId).
                val localUnique = local.filter { l -> cloud.none { c -> c.serverId != null && c.serverId == l.serverId } }
                // Cloud tracks come first, so on a key clash the server copy wins. Tracks without
                // a serverId are keyed by localId.
                _mapAllTracks.value = (cloud + localUnique).distinctBy { it.serverId ?: it.localId }
            }.onFailure {
                // Offline fallback shows only local tracks with at least two points, the same
                // filter as the success path.
                _mapAllTracks.value = store.loadTracks().filter { it.points.size > 1 }
            }
        }
    }

    /** Внутренний список для хранения всех загруженных треков. */
    private val _mapAllTracks = MutableStateFlow<List<Track>>(emptyList())

    private val _selectedTrack = MutableStateFlow<Track?>(null)

    private val _attempts = MutableStateFlow<List<Attempt>>(emptyList())

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()

    fun openTrack(track: Track) {
        _selectedTrack.value = track
        // Clear the previous track's attempts before anything loads, so stale ones are never
        // shown.
        _attempts.value = emptyList()
        // Local-only tracks have nothing to fetch and keep the passed copy.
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
            // Runs after the track request finishes, whether it succeeded or failed.
            api.attempts(serverId).onSuccess { _attempts.value = it }
        }
    }

    fun like(track: Track) {
        val serverId = track.serverId ?: return
        viewModelScope.launch {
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
        store.addBookmark(track)
        refreshLocal()
        _selectedTrack.value = _selectedTrack.value?.copy(bookmarked = true)
        _message.value = "Сохранено для оффлайна"
    }

    fun updateTrack(track: Track, title: String, descr: String, tags: List<String>, weather: String, onDone: (Boolean) -> Unit) {
        // A blank title keeps the old one, but description, tags and weather are replaced even
        // when empty.
        val updated = track.copy(title = title.ifBlank { track.title }, descr = descr, tags = tags, weather = weather)
        // Saved locally before the network call, so the edit stays even if the upload fails.
        store.upsertTrack(updated)
        refreshLocal()
        _selectedTrack.value = updated
        val serverId = updated.serverId
        // Unsynced tracks are never sent to the server and report success at once.
        if (serverId == null) {
            _message.value = "Трек обновлён локально"
            onDone(true)
            return
        }
        viewModelScope.launch {
            api.updateTrack(updated).onSuccess {
                // The server reply takes the local id over, so the record stays tied to the same
                // local track.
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

}
