package com.zalsalin.app.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.MapPerson
import com.zalsalin.app.data.SosRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("trail_moto", Context.MODE_PRIVATE)
    val api = ApiClient(prefs)
    internal val _user = MutableStateFlow(api.currentUser())
    private val _sosList = MutableStateFlow<List<SosRequest>>(emptyList())
    private val _mapPeople = MutableStateFlow<List<MapPerson>>(emptyList())
    private val _showOnMap = MutableStateFlow(false)
    internal val _message = MutableStateFlow("")

    private val recording = TrackRecordingService.state()
    val message: StateFlow<String> = _message

    fun loadMapPeople() {
        // Signing out clears the people list. loadMapSos leaves its last list in place.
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
            // A failed fetch keeps the current visibility flag.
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
        val (lat, lon) = currentMapLocation()
        // A reading of exactly 0.0, 0.0 counts as no fix. It blocks only turning visibility on;
        // hiding still goes through with zero coordinates.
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
                        // Hiding drops the user's own entry from the cached list locally instead
                        // of refetching the map.
                        _mapPeople.value = _mapPeople.value.filterNot { it.id == id }
                        _message.value = "Вы скрыты с общей карты"
                    }
                }
                .onFailure { _message.value = it.message ?: "Не удалось изменить видимость на карте" }
        }
    }

    fun publishMyLocation() {
        // This only sends updates while the user is signed in and has chosen to be visible.
        if (_user.value == null || !_showOnMap.value) return
        val (lat, lon) = currentMapLocation()
        // Periodic publishing skips silently when there is no fix, so it never shows a message or
        // overwrites the server position with zeros.
        if (lat == 0.0 && lon == 0.0) return
        viewModelScope.launch {
            api.setMyLocation(lat, lon, true)
        }
    }

    // Prefers the latest recorded track point; falls back to the last known location.
    private fun currentMapLocation(): Pair<Double, Double> {
        val live = recording.value.points.lastOrNull()
        // A track point that is non-finite or sits at 0.0, 0.0 is skipped, so the fallback is used
        // instead of publishing a bogus position.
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

}
