/*
 * Shows a date picker dialog with a time text field and returns the chosen moment as one
 * "yyyy-MM-dd HH:mm" string. The incoming string is split by parseDateTime into UTC-midnight epoch
 * millis, which seed the picker, and a normalized time, which seeds the field. On confirm, the
 * picked millis are turned back into an epoch day and joined with normalizeTime of the typed time.
 * Both helpers fall back to 10:00 when the time is missing.
 */
package com.zalsalin.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalsalin.app.ui.theme.TrailTheme
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@Composable
fun DateTimePickerDialog(
    initial: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    val p = TrailTheme.palette
    // Keyed on initial, so the seed is re-parsed only when the caller passes a different string;
    // null means the picker starts with no date selected.
    val seed = remember(initial) { parseDateTime(initial) }
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = seed?.first,
    )
    var timePart by remember(initial) {
        mutableStateOf(seed?.second ?: "10:00")
    }

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val millis = pickerState.selectedDateMillis ?: return@TextButton
                    val day = LocalDate.ofEpochDay(millis / 86_400_000L)
                    val time = normalizeTime(timePart)
                    onPick("${day.format(DateTimeFormatter.ISO_LOCAL_DATE)} $time")
                },
            ) { Text("Готово", color = p.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = p.textSecondary) }
        },
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                "Время начала — можно ввести сразу",
                color = p.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(4.dp))
            TrailTextField(
                value = timePart,
                onValueChange = { raw ->
                    timePart = raw.filter { ch -> ch.isDigit() || ch == ':' }.take(5)
                },
                label = "Время",
                placeholder = "10:00",
            )
            Spacer(Modifier.height(8.dp))
            DatePicker(state = pickerState)
        }
    }
}

private fun parseDateTime(value: String): Pair<Long, String>? {
    val trimmed = value.trim()
    val datePart = trimmed.take(10)
    // Whatever follows the first ten characters is treated as the time.
    val timePart = trimmed.drop(10).trim().ifBlank { null }
    // Any parse failure, such as a short or malformed date, yields null instead of throwing.
    return runCatching {
        val date = LocalDate.parse(datePart)
        val millis = date.atStartOfDay()
            .toInstant(ZoneOffset.UTC)
            .toEpochMilli()
        millis to normalizeTime(timePart ?: "10:00")
    }.getOrNull()
}

private fun normalizeTime(value: String): String {
    val cleaned = value.trim().replace('.', ':')
    val parts = cleaned.split(':')
    // A missing or non-numeric hour becomes 10 and a missing minute becomes 0. Out-of-range values
    // are clamped, so "25:70" becomes "23:59" and "9.5" becomes "09:05".
    val h = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 10
    val m = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    return "%02d:%02d".format(h, m)
}
