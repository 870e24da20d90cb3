package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.ReportItem
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient(application)

    private val _pendingTracks = MutableStateFlow<List<Track>>(emptyList())
    private val _reports = MutableStateFlow<List<ReportItem>>(emptyList())
    private val _user = MutableStateFlow<User?>(null)
    private val _loading = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun report(targetType: String, targetId: Long, reason: String, text: String) {
        // Signed-out users get a prompt and no request is sent.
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

    fun blockUser(userId: Long, name: String = "") {
        if (_user.value == null) {
            _message.value = "Войдите, чтобы блокировать пользователя"
            return
        }
        viewModelScope.launch {
            api.blockUser(userId)
                .onSuccess {
                    // A blank name falls back to the generic text.
                    _message.value = if (name.isBlank()) "Пользователь заблокирован" else "$name заблокирован"
                    // After a block, the feed, rides and SOS lists are reloaded.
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
        // Only admins load reports. A null user or a non-true isAdmin returns silently, without a
        // message.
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
                    // Drops the resolved report locally instead of refetching the list. An id that
                    // is no longer present leaves the list unchanged.
                    _reports.value = _reports.value.filterNot { row -> row.id == item.id }
                    // Any action other than "remove" or "ban" is reported as a dismissal.
                    _message.value = when (action) {
                        "remove" -> "Контент удалён"
                        "ban" -> "Пользователь заблокирован"
                        else -> "Жалоба отклонена"
                    }
                    // Reload the pending queue and feed so they reflect the resolution.
                    loadPending()
                    refreshFeed()
                }
                .onFailure { _message.value = it.message ?: "Не удалось обработать жалобу" }
        }
    }

    fun loadPending() {
        // Set before launching, so observers see loading before the request starts.
        _loading.value = true
        viewModelScope.launch {
            api.tracks(null, "", "pending")
                .onSuccess { _pendingTracks.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить очередь" }
            // Cleared after the result handlers, so the flag drops on both success and failure.
            _loading.value = false
        }
    }

}
