package com.zalsalin.app.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ChatMessage
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.data.UpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the class AppViewModel. This part holds the SOS help and chat
// actions, the last known location lookup, the app update flow and the message helpers.
// Used here, declared in other parts:
//   fun getStore(): LocalStore
//   fun getApi(): ApiClient
//   fun getMessage(): StateFlow<String>
class AppViewModel(application: Application) : AndroidViewModel(application) {

    val updates = UpdateManager(application)

    private val _sosList = MutableStateFlow<List<SosRequest>>(emptyList())
    private val _chat = MutableStateFlow<List<ChatMessage>>(emptyList())

    private val _update = MutableStateFlow(UpdateUi(lastCheckedAt = store.lastUpdateCheck))

    fun helpSos(sos: SosRequest) {
        if (_user.value == null) { _message.value = "Войдите, чтобы помочь"; return }
        viewModelScope.launch {
            api.helpSos(sos.id).onSuccess { helpers ->
                _sosList.value = _sosList.value.map {
                    // Only the matching request gets the new helpers list.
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
        // The whole chat is reloaded after sending. A failed send is silent.
        viewModelScope.launch { api.sendChat(sosId, text).onSuccess { loadChat(sosId) } }
    }

    private fun lastKnownLocation(): Pair<Double, Double> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return 0.0 to 0.0
        val lm = context.getSystemService(LocationManager::class.java)
        // GPS fix first, then network. runCatching turns a provider error into null so the next
        // source is tried.
        val loc: Location? = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        // (0.0, 0.0) means no permission or no stored fix on either provider.
        return loc?.let { it.latitude to it.longitude } ?: (0.0 to 0.0)
    }

    fun checkUpdates(silent: Boolean = false) {
        val now = System.currentTimeMillis()
        // Silent checks run at most once every 30 minutes
        if (silent && now - store.lastUpdateCheck < 30 * 60 * 1000L) return
        if (_update.value.checking) return

        // checking is set before launching, so a second call arriving meanwhile returns early.
        _update.value = _update.value.copy(checking = true, error = null)
        viewModelScope.launch {
            updates.check()
                .onSuccess { info ->
                    store.lastUpdateCheck = System.currentTimeMillis()
                    _update.value = _update.value.copy(
                        checking = false,
                        info = info,
                        error = null,
                        lastCheckedAt = store.lastUpdateCheck
                    )
                    // A null info means no newer version. Only a manual check reports that.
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
        if (_update.value.progress != null) return

        // progress becomes non-null before launch, so repeated taps return early while the
        // download runs.
        _update.value = _update.value.copy(progress = 0f, error = null)
        viewModelScope.launch {
            updates.download(info) { progress, _, _ ->
                _update.value = _update.value.copy(progress = progress, error = null)
            }.onSuccess { file ->
                _update.value = _update.value.copy(progress = null, downloaded = file)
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
        // The version code is stored so this version can be recognised as dismissed. The
        // downloaded file is left as is.
        _update.value.info?.let { store.updateDismissedCode = it.versionCode }
        _update.value = _update.value.copy(info = null)
    }

    fun versionLine(): String = "3.3.0-internal (304) · release"

    fun buildLine(): String = "2026-10-28 15:43 · local"

    fun clearMessage() { _message.value = null }
    fun showMessage(text: String) { _message.value = text }
}
