package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.RecordingManager
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val _pendingTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _rides = MutableStateFlow<List<Ride>>(emptyList())
    private val _user = MutableStateFlow<User?>(null)
    private val _loading = MutableStateFlow(false)

    fun moderate(track: com.zalsalin.app.data.Track, approve: Boolean) {
        // Tracks without a server id are skipped silently, with no message, because there is
        // nothing to send.
        val id = track.serverId ?: return
        viewModelScope.launch {
            api.moderate(id, approve)
                .onSuccess {
                    // Drop the reviewed item from the queue
                    _pendingTracks.value = _pendingTracks.value.filterNot { it.serverId == id }
                    _message.value = if (approve) "Трек опубликован" else "Трек отклонён"
                    // The feed is reloaded after both an approval and a rejection.
                    refreshFeed()
                }
                .onFailure { _message.value = it.message ?: "Ошибка модерации" }
        }
    }

private val _message = MutableStateFlow<String?>(null)

fun startRecording(category: String, reference: com.zalsalin.app.data.Track? = null) =
    RecordingManager.start(context, category, reference)

private val _pendingReference = MutableStateFlow<com.zalsalin.app.data.Track?>(null)
fun setReference(track: com.zalsalin.app.data.Track) { _pendingReference.value = track }
fun clearReference() { _pendingReference.value = null }
fun restoreRecording() = RecordingManager.restore(context)

fun pauseRecording() = RecordingManager.pause(context)

fun resumeRecording() = RecordingManager.resume(context)

fun addMark(text: String) = RecordingManager.addMark(context, text)

fun finishRecording(): com.zalsalin.app.data.Track? = RecordingManager.finish(context)

fun discardRecording() = RecordingManager.discard(context)

/** Acknowledge the finished-session summary after the user reviewed it. */
fun acknowledgeSummary() = RecordingManager.consumeFinished()

fun clearRecordingError() = RecordingManager.clearError()

fun dismissRestored() = RecordingManager.clearRestoredFlag()

/** Finished session awaiting the post-ride summary. */
private fun _recordingFinished(): com.zalsalin.app.data.Track? = RecordingManager.state.value.finished

/** Reference track of the finished session. */
internal fun _recordingReference(): com.zalsalin.app.data.Track? = RecordingManager.state.value.finishedReference

// ----- Ride organizing -----

fun loadRides(category: String? = null) {
    // Set before the launch so observers see loading before the request starts.
    _loading.value = true
    viewModelScope.launch {
        api.rides(category)
            .onSuccess { _rides.value = it }
            .onFailure { _message.value = it.message ?: "Не удалось загрузить события" }
        // This runs after either outcome, so the loading flag is cleared on failure as well.
        _loading.value = false
    }
}

fun createRide(
    title: String, descr: String, dt: String,
    maxp: Int, category: String, trackId: Long?,
    isOpen: Boolean
) {
    // This only checks the locally held user, and no request is made when it is null.
    if (_user.value == null) { _message.value = "Войдите, чтобы создать событие"; return }
    // The description may be empty, and maxp is sent without any check here.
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

fun joinRide(ride: com.zalsalin.app.data.Ride) {
    if (_user.value == null) { _message.value = "Войдите, чтобы присоединиться"; return }
    viewModelScope.launch {
        api.joinRide(ride.id)
            .onSuccess { u ->
                _rides.value = _rides.value.map {
                    // Only members and status come from the response. Every other field of the
                    // listed ride keeps its local value.
                    if (it.id == ride.id) it.copy(members = u.members, status = u.status) else it
                }
                // Any status other than "pending" is reported as joined.
                _message.value = if (u.status == "pending") "Заявка отправлена организатору"
                    else "Вы записаны"
            }
            .onFailure { _message.value = it.message ?: "Не удалось записаться" }
    }
}

}
