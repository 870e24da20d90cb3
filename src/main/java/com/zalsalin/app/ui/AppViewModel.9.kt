package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.RideRequest
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ---- Events ----
    fun leaveRide(ride: Ride) {
        viewModelScope.launch {
            api.leaveRide(ride.id)
                .onSuccess { riders ->
                    _rides.value = _rides.value.map { current ->
                        if (current.id == ride.id) {
                            // The server returns the remaining riders; the status is reset locally
                            // instead of reloading every ride.
                            current.copy(riders = riders, status = "none")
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
                    // The list only changes after the server accepts the change.
                    _rides.value = _rides.value.map { current ->
                        if (current.id == ride.id) current.copy(open = open) else current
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
                    // The response holds only the updated request list, so the ride list is
                    // reloaded separately to pick up any change an approval makes.
                    loadRides()
                    _message.value = if (approve) "Участие подтверждено" else "Заявка отклонена"
                }
                .onFailure { _message.value = it.message ?: "Не удалось обработать заявку" }
        }
    }

    fun loadRideChat(rideId: Long) {
        viewModelScope.launch {
            // Failures are ignored, so the chat keeps its previous contents.
            api.rideChat(rideId)
                .onSuccess { _rideChat.value = it }
        }
    }

    fun clearRideChat() { _rideChat.value = emptyList() }

    fun sendRideChat(rideId: Long, text: String) {
        // Blank text never reaches the server.
        if (text.isBlank()) return
        viewModelScope.launch {
            api.sendRideChat(rideId, text)
                .onSuccess { loadRideChat(rideId) }
        }
    }

    // ---- SOS ----
    fun loadSos() {
        _loading.value = true
        viewModelScope.launch {
            api.sosList(true)
                .onSuccess { _sosList.value = it }
                .onFailure { _message.value = it.message ?: "Не удалось загрузить SOS" }
            // Runs after either the success or the failure branch, so the loading flag is cleared
            // whatever the result.
            _loading.value = false
        }
    }

}
