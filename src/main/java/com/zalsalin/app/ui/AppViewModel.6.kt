package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.Feedback
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient()

    private val _feedback = MutableStateFlow<List<Feedback>>(emptyList())
    val feedback: StateFlow<List<Feedback>> = _feedback
    private val _selectedTrack = MutableStateFlow<Track?>(null)
    private val _user = MutableStateFlow<User?>(null)
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun publishLocal(track: Track) {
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
            // Runs after either outcome, so the saving flag also clears on failure.
            _saving.value = false
        }
    }

    /**
     * The status is set to "pending" locally rather than read back from the server. A track that
     * already has a serverId is only submitted for review, not created again.
     */
    private suspend fun uploadTrack(track: Track): Result<Track> {
        val serverId = track.serverId
        val userId = _user.value?.id
        if (serverId != null) {
            return api.submitTrack(serverId).map { track.copy(ownerId = userId ?: track.ownerId, status = "pending") }
        }
        // New track: create it on the server first, then submit it for review
        return api.createTrack(track).mapCatching { id ->
            api.submitTrack(id)
            // The new track keeps its localId and gains the server id, so publishLocal can still
            // match it to the selected track.
            track.copy(serverId = id, ownerId = userId, status = "pending")
        }
    }

    fun sendFeedback(text: String, contact: String, onDone: (Boolean) -> Unit) {
        // onDone is called here before any coroutine starts.
        if (_user.value == null) { _message.value = "Войдите, чтобы написать разработчику"; onDone(false); return }
        viewModelScope.launch {
            api.sendFeedback(text, contact)
                .onSuccess { _message.value = "Сообщение отправлено разработчику"; onDone(true) }
                .onFailure { _message.value = it.message ?: "Не удалось отправить сообщение"; onDone(false) }
        }
    }

    /**
     * For non-admins no request is made and the list keeps its last value.
     */
    fun loadFeedback() { if (_user.value?.isAdmin == true) viewModelScope.launch { api.feedback().onSuccess { _feedback.value = it }.onFailure { _message.value = it.message ?: "Не удалось загрузить сообщения" } } }
    fun markFeedbackRead(item: Feedback) {
        viewModelScope.launch {
            api.markFeedbackRead(item.id)
                .onSuccess { _feedback.value = _feedback.value.map { if (it.id == item.id) it.copy(isRead = true) else it }; _message.value = "Обратная связь отмечена как просмотренная" }
                .onFailure { _message.value = it.message ?: "Не удалось отметить" }
        }
    }
}
