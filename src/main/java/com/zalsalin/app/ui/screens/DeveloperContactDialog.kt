/*
 * Shows a modal dialog where the user writes a feedback message and an optional reply contact,
 * then passes both to the view model's sendFeedback. Remembered local state holds the two inputs,
 * an in-flight flag and a validation error. While the flag is set, both buttons are disabled and
 * outside dismissal is ignored until the callback reports back. The dialog closes itself only on a
 * successful send. A separate button opens the platform mail handler.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme

@Composable
fun DeveloperContactDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val palette  = TrailTheme.palette
    val handler  = LocalUriHandler.current
    var message  by remember { mutableStateOf("") }
    var contact  by remember { mutableStateOf("") }
    var sending  by remember { mutableStateOf(false) }
    var error    by remember { mutableStateOf<String?>(null) }

    // The dialog cannot be closed while a message is being sent
    fun dismiss() { if (!sending) onDismiss() }

    // Only a blank message is rejected: for example, "   " sets the error and returns before any
    // request is made, while an empty contact is allowed. Clearing the error first removes a note
    // left by an earlier blank attempt.
    fun send() {
        if (message.isBlank()) { error = "Напишите сообщение"; return }
        error = null
        sending = true
        // The callback resets sending whatever the outcome, which re-enables both buttons. Only ok
        // == true closes the dialog, so on failure the typed text stays in place.
        vm.sendFeedback(message, contact) { ok ->
            sending = false
            if (ok) onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = { dismiss() },
        containerColor   = palette.surface,
        title = {
            Column {
                Text("Связь с разработчиком",
                    color = palette.text, fontWeight = FontWeight.Bold)
                Text("Сообщение увидит администратор сервера",
                    color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("Поддержка и модерация: support@contact.example",
                    color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                // Opens a mailto URI through LocalUriHandler without touching the message or
                // contact fields.
                TextButton(onClick = { handler.openUri("mailto:support@contact.example") }) {
                    Text("Написать в поддержку", color = palette.accent)
                }
                Spacer(Modifier.height(4.dp))
                TrailTextField(
                    value         = message,
                    onValueChange = { message = it },
                    label         = "Сообщение",
                    placeholder   = "Что случилось или что улучшить?",
                )
                Spacer(Modifier.height(9.dp))
                TrailTextField(
                    value         = contact,
                    onValueChange = { contact = it },
                    label         = "Контакт для ответа",
                    placeholder   = "Телефон, Telegram или email — необязательно",
                )
                // This line appears only after a blank-message send attempt, since send() is the
                // only place that sets error.
                if (error != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(error!!, color = palette.danger, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { send() }, enabled = !sending) {
                Text(
                    if (sending) "Отправка…" else "Отправить",
                    color = palette.accent, fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) {
                // Cancel calls onDismiss directly rather than dismiss(), relying on enabled =
                // !sending for the same guard against closing mid-send.
                Text("Отмена", color = palette.textSecondary)
            }
        },
    )
}
