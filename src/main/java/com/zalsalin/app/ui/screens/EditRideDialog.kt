/*
 * Shows a modal dialog for editing a ride's title, description, date text and participant limit,
 * each held as local Compose state seeded from the ride. Edits stay local until the confirm button
 * trims the three text fields, turns the limit into a bounded integer and passes all four values
 * to onSave. Dismissing or cancelling calls onDismiss, and the edits are not passed on.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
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
import com.zalsalin.app.data.Ride
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme

@Composable
fun EditRideDialog(ride: Ride, onDismiss: () -> Unit, onSave: (String, String, String, Int) -> Unit) {
    val palette = TrailTheme.palette
    // Keying remember on ride.id resets every field when a different ride is shown. Recomposing
    // with the same id keeps the user's edits, even if the ride's other fields change.
    var title by remember(ride.id) { mutableStateOf(ride.title) }
    var descr by remember(ride.id) { mutableStateOf(ride.descr) }
    var dt by remember(ride.id) { mutableStateOf(ride.dt) }
    var maxpStr by remember(ride.id) { mutableStateOf(ride.maxp.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val m = maxpStr.toIntOrNull()?.coerceIn(2, 100) ?: ride.maxp
                onSave(title.trim(), descr.trim(), dt.trim(), m)
            }) { Text("Сохранить", color = palette.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = palette.textSecondary) } },
        title = { Text("Редактировать событие", color = palette.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                TrailTextField(value = title, onValueChange = { title = it }, label = "Название")
                Spacer(Modifier.height(8.dp))
                TrailTextField(value = descr, onValueChange = { descr = it }, label = "Описание")
                Spacer(Modifier.height(8.dp))
                // The placeholder only hints at a format: dt is saved as trimmed free text without
                // being parsed.
                TrailTextField(value = dt, onValueChange = { dt = it }, label = "Дата", placeholder = "2026-10-25 10:00")
                Spacer(Modifier.height(8.dp))
                // Only digits are kept, so on save toIntOrNull fails only for empty or oversized
                // input, and the ride's old limit is used then. For example, "150" saves as 100
                // and "1" saves as 2.
                TrailTextField(value = maxpStr, onValueChange = { maxpStr = it.filter { c -> c.isDigit() } }, label = "Лимит участников")
            }
        },
        containerColor = palette.surface
    )
}
