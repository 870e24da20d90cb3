package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.data.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows part of the class AppViewModel: the actions that delete or close
// local tracks, SOS requests and rides, update a ride, and save a finished track.
// Members used here but declared in other parts of the class:
//   fun refreshLocal()
//   private fun _recordingFinished(): Track?
//   fun loadRides(s: String? = null)
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = LocalStore(app)
    val api = ApiClient(store)

    private val _publicTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _mapTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _mapAllTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _selectedTrack = MutableStateFlow<Track?>(null)
    private val _rides = MutableStateFlow<List<Ride>>(emptyList())
    private val _sosList = MutableStateFlow<List<SosRequest>>(emptyList())
    private val _saving = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun deleteLocal(track: Track) {
        // The local copy is removed before the server call, so it stays gone even if the server
        // delete fails.
        store.removeTrack(track.localId)
        refreshLocal()
        _selectedTrack.value = null
        // A track without a serverId was never on the server, so there is nothing remote to
        // delete.
        val id = track.serverId ?: run {
            _message.value = "Трек удалён"
            return
        }
        viewModelScope.launch {
            api.deleteTrack(id)
                .onSuccess {
                    // Public, map and all-map lists are all matched by serverId so no view keeps
                    // the deleted track.
                    _publicTracks.value = _publicTracks.value.filterNot { it.serverId == id }
                    _mapTracks.value = _mapTracks.value.filterNot { it.serverId == id }
                    _mapAllTracks.value = _mapAllTracks.value.filterNot { it.serverId == id }
                    _message.value = "Трек удалён с сервера"
                }
                .onFailure { _message.value = it.message ?: "Локальная копия удалена, сервер недоступен" }
        }
    }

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
                    // A closed SOS leaves the list just as a deleted one does.
                    _sosList.value = _sosList.value.filterNot { it.id == sos.id }
                    _message.value = "SOS закрыт"
                }
                .onFailure { _message.value = it.message ?: "Не удалось закрыть SOS" }
        }
    }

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
                    // Reloads the whole list rather than patching the one ride in place.
                    loadRides()
                    _message.value = "Событие обновлено"
                }.onFailure {
                    _message.value = it.message ?: "Не удалось обновить событие"
                }
        }
    }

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
        // Without a finished recording, the caller still gets onDone(false) and nothing is sent or
        // stored.
        val track = _recordingFinished() ?: run {
            _message.value = "Нет завершённого трека"
            onDone(false)
            return
        }
        // Set before the launch so the flag is already true when this returns; it is cleared after
        // either outcome.
        _saving.value = true
        viewModelScope.launch {
            _message.value = null
            // Any exception here, including one from refreshPublic, goes to onFailure and leaves
            // the finished recording untouched.
            runCatching {
                val saved = if (publish) {
                    api.uploadTrack(title, descr, weather, tags, track)
                } else {
                    api.saveTrackDraft(title, descr, weather, tags, track)
                }
                // A local-only result is kept on the phone; markUploaded runs only for a published
                // public track that has a serverId.
                if (saved.isLocalOnly) {
                    store.saveLocal(saved)
                } else if (publish && saved.isPublic) {
                    saved.serverId?.let { store.markUploaded(track.localId, it) }
                    refreshPublic()
                }
                _selectedTrack.value = saved
            }.onSuccess {
                refreshLocal()
                refreshProfile()
                _message.value = when {
                    !publish -> "Сохранено в черновики телефона"
                    // Reads the track stored just above, so the message matches what the server
                    // returned.
                    _selectedTrack.value?.isPublic == true -> "Сохранено и опубликовано"
                    else -> "Сохранено на телефоне, сервер недоступен"
                }
                // Cleared only on success, so after a failure the same recording can be saved
                // again.
                recordingFinished = null
                clearDraftBackup(getApplication())
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось сохранить"
                onDone(false)
            }
            _saving.value = false
        }
    }

}
