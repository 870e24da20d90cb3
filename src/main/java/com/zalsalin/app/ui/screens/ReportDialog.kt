/*
 * Shows a modal dialog where the user writes a free-text complaint about a ReportTarget and passes
 * the trimmed text to the caller. The text lives in local Compose state tied to the target.
 * Submitting and dismissing are both left to the callbacks, so the caller decides when the dialog
 * closes.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme

@Composable
fun ReportDialog(
    target: ReportTarget,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    val p = TrailTheme.palette
    // Keying remember on target resets the draft to empty whenever a target that is not equal (by
    // type, id, reason or title) is passed, so text does not carry over between reports.
    var text by remember(target) { mutableStateOf("") }
    // The button is enabled only for non-blank text, so whitespace-only input cannot be sent, and
    // "  spam  " is submitted as "spam".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(text.trim()) },
                enabled = text.isNotBlank()
            ) { Text("Отправить жалобу", color = p.danger, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена", color = p.textSecondary)
            }
        },
        title = { Text(target.title, color = p.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    "Опишите, что не так. Жалоба уйдёт модератору.",
                    color = p.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // A paste of 2500 characters is cut to its first 2000 rather than rejected.
                TrailTextField(
                    value = text,
                    onValueChange = { text = it.take(2000) },
                    label = "Комментарий",
                    singleLine = false,
                    minLines = 4
                )
            }
        },
        containerColor = p.surface
    )
}
