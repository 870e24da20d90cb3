/*
 * Renders the account screen as one composable whose integer mode switches a single card between
 * sign-in, registration, code confirmation and password reset forms. Every form field lives in
 * remembered state at the top of AuthScreen, so switching mode keeps whatever was typed. Each
 * submit button sets isLoading, calls an AppViewModel method with a callback, and that callback
 * clears isLoading and then moves to another mode or finishes through onDone. A stored email and
 * password pair, if present, prefills the sign-in form, and saveLogin either writes or clears that
 * pair after a successful sign-in or confirmed registration, depending on the remember checkbox.
 */
package com.zalsalin.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zalsalin.app.data.SecureToken
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.RouteArtwork
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.components.TrailTopBar
import com.zalsalin.app.ui.theme.TrailPalette
import com.zalsalin.app.ui.theme.TrailTheme

/**
 * With canGoBack false the top bar gets null instead of onBack. onDone runs only after a
 * successful login or a confirmed registration; a finished password reset returns to sign-in
 * instead.
 */
@Composable
fun AuthScreen(model: AppViewModel, onBack: () -> Unit, onDone: () -> Unit, canGoBack: Boolean = true) {
    val palette = TrailTheme.palette
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // remember reads the stored pair once rather than on every recomposition; first fills the
    // email and second the password, and a null result leaves both fields empty.
    val initialLogin = remember { SecureToken.loadLogin(context) }
    // 0 = login, 1 = registration, 2 = registration code, 3 = password reset
    var mode by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // password is shared by the sign-in and registration forms, so text typed in one shows in the
    // other; a successful reset overwrites it with the new password.
    var password by remember { mutableStateOf(initialLogin?.second.orEmpty()) }
    var showPassword by remember { mutableStateOf(false) }
    // Defaults to true, so credentials are saved after success unless the user unticks the box.
    var rememberAuth by remember { mutableStateOf(true) }
    var termsAccepted by remember { mutableStateOf(false) }
    var showTerms by remember { mutableStateOf(false) }
    // One flag drives the loading state of every submit button; each callback clears it whatever
    // the result.
    var isLoading by remember { mutableStateOf(false) }
    // Sign-in and reset use loginEmail while registration and confirmation use email, so editing
    // one form's address never changes the other's.
    var loginEmail by remember { mutableStateOf(initialLogin?.first.orEmpty()) }
    var resetCodeSent by remember { mutableStateOf(false) }
    var resetCode by remember { mutableStateOf("") }
    var resetPassword by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        // Any mode outside 1..3 falls back to the sign-in title, matching the final else branch
        // below.
        TrailTopBar(when (mode) { 1 -> "Регистрация"; 2 -> "Подтверждение"; 3 -> "Сброс пароля"; else -> "Вход" }, "Trail for All · аккаунт сообщества", if (canGoBack) onBack else null)
        Box(Modifier.fillMaxWidth().height(130.dp), Alignment.TopStart) { RouteArtwork(emptyList(), palette.accent, Modifier.fillMaxSize(), 91) }
        Column(Modifier.padding(horizontal = 18.dp)) {
            GlassCard(Modifier.fillMaxWidth().padding(top = 0.dp)) {
                // The segmented control appears only in modes 0 and 1, and its selected index is
                // written straight into mode, so tab 0 is sign-in and tab 1 registration; modes 2
                // and 3 are left through their own buttons.
                if (mode == 0 || mode == 1) { Segmented(listOf("Вход", "Регистрация"), mode) { mode = it }; Spacer(Modifier.height(14.dp)) }
                if (mode == 1) {
                    TrailTextField(name, { name = it }, "Имя")
                    Spacer(Modifier.height(9.dp))
                    TrailTextField(email, { email = it }, "Email", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Spacer(Modifier.height(9.dp))
                    TrailTextField(phone, { phone = it }, "Телефон", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Spacer(Modifier.height(9.dp))
                    PasswordField(password, { password = it }, showPassword, { showPassword = !showPassword }, palette)
                    RememberRow(rememberAuth, { rememberAuth = it }, palette)
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(termsAccepted, { termsAccepted = it }, colors = CheckboxDefaults.colors(checkedColor = palette.accent)); Text("Принимаю условия и политику конфиденциальности", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall) }
                    Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { showTerms = true }) { Text("Условия", color = palette.accent, style = MaterialTheme.typography.labelSmall) }; TextButton(onClick = { uriHandler.openUri("https://auth.example:9432/privacy") }) { Text("Политика конфиденциальности", color = palette.accent, style = MaterialTheme.typography.labelSmall) } }
                    Spacer(Modifier.height(6.dp))
                    // The view model receives termsAccepted and decides the outcome; only ok ==
                    // true moves on to mode 2, otherwise the form stays unchanged for another try.
                    PrimaryButton("Получить код на email", { isLoading = true; model.requestRegistration(name, email, phone, password, termsAccepted) { ok -> isLoading = false; if (ok) mode = 2 } }, icon = Icons.Rounded.Login, loading = isLoading)
                } else if (mode == 2) {
                    Text("Код отправлен на $email", color = palette.text, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    Text("Введите 6 цифр из письма. Код действует 15 минут.", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(10.dp))
                    // Filtering then taking keeps at most six digits: pasting "12-34 567" yields
                    // digits 1234567, and take(6) leaves "123456". resetCode is also used by the
                    // reset form.
                    TrailTextField(resetCode, { resetCode = it.filter(Char::isDigit).take(6) }, "Код из письма", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    RememberRow(rememberAuth, { rememberAuth = it }, palette)
                    Spacer(Modifier.height(8.dp))
                    // The stored pair comes from the registration fields email and password, not
                    // from loginEmail, and the email is saved as typed.
                    PrimaryButton("Подтвердить регистрацию", { isLoading = true; model.confirmRegistration(email, resetCode) { ok -> isLoading = false; if (ok) { saveLogin(context, rememberAuth, email, password); onDone() } } }, icon = Icons.Rounded.Login, loading = isLoading)
                    Spacer(Modifier.height(8.dp))
                    // Returning to mode 1 keeps every entered field and the typed code, so the
                    // user can edit and request a new code.
                    TextButton(onClick = { mode = 1 }) { Text("Изменить данные или email", color = palette.accent) }
                } else if (mode == 3) {
                    Text("Введите email, на который зарегистрирован аккаунт. Мы отправим код для смены пароля.", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    TrailTextField(loginEmail, { loginEmail = it }, "Email", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Spacer(Modifier.height(9.dp))
                    // resetCodeSent splits the reset into two steps, requesting a code for
                    // loginEmail and then entering code and new password; it turns true only when
                    // the request callback reports success.
                    if (!resetCodeSent) {
                        PrimaryButton("Получить код", { isLoading = true; model.requestPasswordReset(loginEmail) { ok -> isLoading = false; resetCodeSent = ok } }, icon = Icons.Rounded.Login, loading = isLoading)
                    } else {
                        TrailTextField(resetCode, { resetCode = it.filter(Char::isDigit).take(6) }, "Код из письма", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        Spacer(Modifier.height(9.dp))
                        PasswordField(resetPassword, { resetPassword = it }, showPassword, { showPassword = !showPassword }, palette)
                        Spacer(Modifier.height(10.dp))
                        // On success the new password is copied into the sign-in field, the reset
                        // fields are cleared and mode returns to 0, leaving loginEmail filled for
                        // signing in.
                        PrimaryButton("Сменить пароль", { isLoading = true; model.confirmPasswordReset(loginEmail, resetCode, resetPassword) { ok -> isLoading = false; if (ok) { password = resetPassword; resetPassword = ""; resetCode = ""; resetCodeSent = false; mode = 0 } } }, icon = Icons.Rounded.Login, loading = isLoading)
                        Spacer(Modifier.height(6.dp))
                        // This only shows the request button again; nothing is sent until that
                        // button is pressed.
                        TextButton(onClick = { resetCodeSent = false }) { Text("Отправить код ещё раз", color = palette.accent) }
                    }
                    Spacer(Modifier.height(6.dp))
                    // resetCodeSent is not cleared here, but the "Забыли пароль?" button clears it
                    // before reentering mode 3.
                    TextButton(onClick = { mode = 0 }) { Text("Вернуться ко входу", color = palette.textSecondary) }
                } else {
                    TrailTextField(loginEmail, { loginEmail = it }, "Email", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Spacer(Modifier.height(9.dp))
                    PasswordField(password, { password = it }, showPassword, { showPassword = !showPassword }, palette)
                    RememberRow(rememberAuth, { rememberAuth = it }, palette)
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton("Войти", { isLoading = true; model.login(loginEmail, password) { ok -> isLoading = false; if (ok) { saveLogin(context, rememberAuth, loginEmail.trim(), password); onDone() } } }, icon = Icons.Rounded.Login, loading = isLoading)
                    // Clearing resetCodeSent makes every reset start at the request step;
                    // resetCode keeps any digits left from an earlier step.
                    TextButton(onClick = { mode = 3; resetCodeSent = false }) { Text("Забыли пароль?", color = palette.accent) }
                }
            }
        }
    }
    // showTerms is set only by the terms button in the registration form, and dismissing the
    // dialog clears it.
    if (showTerms) TermsDialog(onDismiss = { showTerms = false })
}

/**
 * Holds no state of its own: it reports the new value, and the caller's rememberAuth, shared by
 * modes 0, 1 and 2, keeps the choice across them.
 */
@Composable
private fun RememberRow(value: Boolean, onChange: (Boolean) -> Unit, palette: TrailPalette) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = value, onCheckedChange = onChange, colors = CheckboxDefaults.colors(checkedColor = palette.accent))
        Text("Запомнить логин и пароль", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Visibility comes from the caller's flag; every form passes the same showPassword, so revealing
 * the password in one mode keeps it revealed in the others. The icon switches with the flag, while
 * its content description stays the same.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, visible: Boolean, onToggle: () -> Unit, palette: TrailPalette) {
    TrailTextField(
        value = value,
        onChange = onChange,
        label = "Пароль",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingContent = {
            IconButton(onClick = onToggle) {
                Icon(
                    if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = "Показать пароль",
                    tint = palette.textSecondary
                )
            }
        }
    )
}

/**
 * Called only after a successful login or registration confirmation; with remember false it clears
 * the stored pair, so unticking the box also drops credentials saved earlier.
 */
private fun saveLogin(context: Context, remember: Boolean, email: String, password: String) {
    if (remember) {
        SecureToken.saveLogin(context, email, password)
    } else {
        SecureToken.clearLogin(context)
    }
}
