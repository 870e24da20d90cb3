/*
 * Shows a modal dialog for editing a track's title, description, tags and weather, holding draft
 * values in local Compose state seeded from the given track. Edits stay local until the confirm
 * button normalizes them and passes them to onSave. The dismiss button and taps outside the dialog
 * call onDismiss and pass nothing back.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.weatherLabel
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme

@Composable
fun EditTrackDialog(
    track: Track,
    onDismiss: () -> Unit,
    onSave: (title: String, descr: String, tags: List<String>, weather: String) -> Unit
) {
    val palette = TrailTheme.palette
    // Each draft is remembered with the track's localId as its key. Showing the dialog for a
    // different track discards the old drafts and reseeds them from the new track, while
    // recompositions for the same id keep what the user typed.
    var title by remember(track.localId) { mutableStateOf(track.title) }
    var descr by remember(track.localId) { mutableStateOf(track.descr) }
    // Tags are edited as one comma-separated string, so ["hike", "snow"] becomes "hike, snow", and
    // are split back into a list on save.
    var tagsText by remember(track.localId) { mutableStateOf(track.tags.joinToString(", ")) }
    var weather by remember(track.localId) { mutableStateOf(track.weather) }

    // If track.weather is not one of these keys, no chip is highlighted, but that value is still
    // saved unless the user taps a chip.
    val weatherOptions = listOf("dry", "rain1", "rain2", "rain3")

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
        title = {
            Text("Редактировать трек", color = palette.text, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                TrailTextField(title, { title = it }, "Название")
                Spacer(Modifier.height(8.dp))
                TrailTextField(descr, { descr = it }, "Описание")
                Spacer(Modifier.height(8.dp))
                TrailTextField(tagsText, { tagsText = it }, "Теги через запятую")
                Spacer(Modifier.height(10.dp))
                Text("Погода", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    weatherOptions.forEach { w ->
                        val selected = weather == w
                        // clip comes before clickable and background, so the pill shape bounds
                        // both the touch ripple and the fill.
                        Text(
                            weatherLabel(w),
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .clickable { weather = w }
                                .background(
                                    if (selected) palette.accent else palette.surfaceHigh
                                )
                                .padding(horizontal = 9.dp, vertical = 6.dp),
                            color = if (selected) Color.Black else palette.textSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val tags = tagsText.split(",").map { it.trim() }.filter { it.isNotBlank() }
                onSave(title.trim(), descr.trim(), tags, weather)
            }) {
                // The click handler above splits tagsText on commas, trims each piece and drops
                // blanks, so "a, ,b " yields ["a", "b"], and duplicates are kept. Title and
                // description are trimmed too. The handler only calls onSave, so closing the
                // dialog is left to the caller.
                Text("Сохранить", color = palette.accent, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена", color = palette.textSecondary)
            }
        }
    )
}
