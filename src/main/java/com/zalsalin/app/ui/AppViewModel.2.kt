package com.zalsalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.MapPerson
import com.zalsalin.app.data.SecureToken
import com.zalsalin.app.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    val store = LocalStore(context)
    val api = ApiClient(store)
    private val _mapPeople = MutableStateFlow<List<MapPerson>>(emptyList())
    private val _showOnMap = MutableStateFlow(false)
    private val _user = MutableStateFlow<User?>(null)
    private val _feedCategory = MutableStateFlow(store.getCategory())
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    private val _darkTheme = MutableStateFlow(store.getDarkTheme())
    private val _apiBase = MutableStateFlow(store.getApiBase())

    fun confirmRegistration(email: String, code: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The session is stored before the user flow changes, so observers of the user see a
            // signed-in store.
            api.confirmRegistration(email, code).onSuccess { result ->
                store.signIn(result.user, result.token)
                _user.value = result.user
                _message.value = "Аккаунт создан"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось подтвердить код"
                onDone(false)
            }
        }
    }

    fun requestPasswordReset(email: String, onDone: (Boolean) -> Unit) {
        // A blank email fails at once, calling onDone(false) before any request is launched.
        if (email.isBlank()) { _message.value = "Введите email"; onDone(false); return }
        viewModelScope.launch {
            api.requestPasswordReset(email).onSuccess {
                // The same text is shown whether or not the account exists.
                _message.value = "Если аккаунт существует, код отправлен на $email"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось отправить код"
                onDone(false)
            }
        }
    }

    fun confirmPasswordReset(email: String, code: String, password: String, onDone: (Boolean) -> Unit) {
        // Only lengths are checked here, so a six-character code that is not all digits still
        // reaches the server.
        if (code.length != 6 || password.length < 8) {
            _message.value = "Введите код из 6 цифр и пароль не короче 8 символов"
            onDone(false)
            return
        }
        viewModelScope.launch {
            api.confirmPasswordReset(email, code, password).onSuccess {
                _message.value = "Пароль изменён. Войдите с новым паролем"
                onDone(true)
            }.onFailure {
                _message.value = it.message ?: "Не удалось сменить пароль"
                onDone(false)
            }
        }
    }

    fun logout() {
        // The server call is wrapped so a failed or throwing logout still clears the local
        // session, map sharing and the cached map list.
        viewModelScope.launch { runCatching { api.logout() }; store.signOut(); _user.value = null; _showOnMap.value = false; _mapPeople.value = emptyList(); _message.value = "Вы вышли из аккаунта" }
    }

    fun deleteAccount(onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The local session and saved login are cleared only after the server confirms
            // deletion. On failure the user stays signed in.
            api.deleteAccount().onSuccess { store.signOut(); SecureToken.clearLogin(context); _user.value = null; _message.value = "Аккаунт удалён"; onDone(true) }
                .onFailure { _message.value = it.message ?: "Не удалось удалить аккаунт"; onDone(false) }
        }
    }

    fun saveSettings(apiBase: String, dark: Boolean, category: String) {
        val cleaned = apiBase.trim().trimEnd('/')
        // A non-https address returns before anything is stored, so the theme and category passed
        // in the same call are discarded too.
        if (!cleaned.startsWith("https://")) { _message.value = "Нужен защищённый адрес https:// (сертификат уже встроен в приложение)"; return }
        store.setApiBase(cleaned); store.setDarkTheme(dark); store.setCategory(category); _apiBase.value = cleaned; _darkTheme.value = dark; _feedCategory.value = category; _message.value = "Настройки сохранены"
    }

}
