/*
 * Shows a form dialog for creating or editing a ride event, plus a private picker for attaching a
 * server-side track to it. RideEditorDialog keeps a draft copy of every field in local state and
 * opens the date-time picker or the track picker on top of itself, controlled by two boolean
 * flags. Each picked value is written back into the draft, and the sub-dialog then closes.
 * Pressing save hands the normalised draft to onSave; the dialog never hides itself, so closing it
 * is left to the caller.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.Track
import com.zalsalin.app.ui.components.CategorySelectorRow
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.components.DateTimePickerDialog
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryIdentity

/**
 * A null ride means a new event, and each field then starts from a default: empty text, limit 10,
 * category "moto_offroad", no track, open joining.
 */
@Composable
fun RideEditorDialog(
    ride: Ride?,
    myTracks: List<Track>,
    communityTracks: List<Track>,
    onDismiss: () -> Unit,
    onSave: (title: String, descr: String, dt: String, maxp: Int, category: String, trackId: Long?, isOpen: Boolean) -> Unit,
) {
    val p = TrailTheme.palette
    // The drafts are keyed on ride?.id, so passing a ride with a different id resets every field,
    // while recompositions for the same ride keep unsaved edits. A new ride uses the key null.
    var title by remember(ride?.id) { mutableStateOf(ride?.title ?: "") }
    var descr by remember(ride?.id) { mutableStateOf(ride?.descr ?: "") }
    var dt by remember(ride?.id) { mutableStateOf(ride?.dt ?: "") }
    // The limit is held as text so the field can be empty or partly typed. It is turned back into
    // a number only on save.
    var maxp by remember(ride?.id) { mutableStateOf((ride?.maxp ?: 10).toString()) }
    var category by remember(ride?.id) { mutableStateOf(ride?.category ?: "moto_offroad") }
    var trackId by remember(ride?.id) { mutableStateOf(ride?.trackId) }
    var isOpen by remember(ride?.id) { mutableStateOf(ride?.isOpen ?: true) }
    // These flags are not keyed on the ride, so an open sub-dialog stays open if the ride argument
    // changes.
    var showDateDialog by remember { mutableStateOf(false) }
    var showTrackDialog by remember { mutableStateOf(false) }

    // This looks up the chosen track in both lists by server id. Tracks without a server id never
    // match, even when trackId is null.
    val trackTitleById = (myTracks + communityTracks)
        .firstOrNull { it.serverId != null && it.serverId == trackId }
        ?.title
    // If neither list has the track, for example one not loaded yet, the title stored on the ride
    // is used, and failing that an empty string.
    val currentTrackTitle = trackTitleById ?: ride?.trackTitle ?: ""

    // On save the limit is parsed and clamped. "" or any unparsable text gives 10, "0" gives 1,
    // and "250" gives 100. The three text fields are trimmed, but the category and track are
    // passed as they are.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    title.trim(), descr.trim(), dt.trim(),
                    maxp.toIntOrNull()?.coerceIn(1, 100) ?: 10,
                    category, trackId, isOpen,
                )
            }) { Text("Сохранить", color = p.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = p.textSecondary) }
        },
        title = {
            Text(
                if (ride == null) "Новое событие" else "Редактировать событие",
                color = p.text, fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                TrailTextField(title, { title = it }, "Название")
                Spacer(Modifier.height(8.dp))
                Text("Категория", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                CategorySelectorRow(selected = category, onSelect = { category = it })
                Spacer(Modifier.height(10.dp))
                Text("Как можно присоединиться", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                // Index 0 maps to open joining (isOpen = true) and index 1 to joining by request.
                Segmented(
                    options = listOf("Свободно", "По заявке"),
                    selectedIndex = if (isOpen) 0 else 1,
                    onSelect = { isOpen = it == 0 },
                )
                Spacer(Modifier.height(10.dp))
                // The date is shown exactly as the picker returned it, with no reformatting here.
                SecondaryButton(
                    text = if (dt.isBlank()) "Выбрать дату и время" else "Когда: $dt",
                    onClick = { showDateDialog = true },
                )
                Spacer(Modifier.height(8.dp))
                // Non-digits are stripped and the text is capped at three characters, so the field
                // holds at most "999". A minus sign cannot be entered, and values above 100 are
                // clamped on save.
                TrailTextField(
                    maxp, { maxp = it.filter { c -> c.isDigit() }.take(3) },
                    "Лимит участников",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    text = when {
                        // Branches are checked in order. With a track set but no title known, the
                        // raw id is shown, e.g. "Трек #42".
                        trackId == null -> "Выбрать трек (необязательно)"
                        !currentTrackTitle.isNullOrBlank() -> "Трек: $currentTrackTitle"
                        else -> "Трек #$trackId"
                    },
                    onClick = { showTrackDialog = true },
                )
                // The clear button appears only while a track is attached. Clearing has the same
                // effect as choosing "Без трека" in the picker.
                if (trackId != null) {
                    TextButton(onClick = { trackId = null }) {
                        Text("Убрать трек", color = p.textSecondary)
                    }
                }
                Spacer(Modifier.height(8.dp))
                TrailTextField(descr, { descr = it }, "Описание", singleLine = false, maxLines = 3)
            }
        },
        containerColor = p.surface,
    )

    // The picker is seeded with the current date text so an edit starts from the saved value.
    // Dismissing it leaves dt unchanged.
    if (showDateDialog) {
        DateTimePickerDialog(
            initial = dt,
            onDismiss = { showDateDialog = false },
            onPick = {
                dt = it
                showDateDialog = false
            },
        )
    }

    // The picker returns a server id or null and always closes after a pick.
    if (showTrackDialog) {
        TrackPickerDialog(
            myTracks = myTracks,
            communityTracks = communityTracks,
            onDismiss = { showTrackDialog = false },
            onPick = {
                trackId = it
                showTrackDialog = false
            },
        )
    }
}

/**
 * Lists the attachable tracks in two groups and reports the choice as a server id, or null for no
 * track. The confirm button only dismisses, so closing this way leaves the current selection
 * unchanged.
 */
@Composable
private fun TrackPickerDialog(
    myTracks: List<Track>,
    communityTracks: List<Track>,
    onDismiss: () -> Unit,
    onPick: (Long?) -> Unit,
) {
    val p = TrailTheme.palette
    // Only tracks with a server id can be offered, because a ride refers to its track by server id
    // alone.
    val myServer = myTracks.filter { it.serverId != null }
    // A community track is dropped when one of the user's own server tracks has the same server
    // id, so a shared track is listed once, under "Мои треки". The check scans the own list for
    // every community track.
    val communityOnly = communityTracks
        .filter { it.serverId != null && myServer.none { m -> m.serverId == it.serverId } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = p.accent) } },
        title = { Text("Трек события", color = p.text) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Always shown first, even when both lists are empty, so the user can detach a
                // track at any time.
                TextButton(onClick = { onPick(null) }) {
                    Text("Без трека", color = p.textSecondary)
                }
                if (myServer.isNotEmpty()) {
                    Text("Мои треки", color = p.accent, style = MaterialTheme.typography.labelSmall)
                    myServer.forEach { track ->
                        TextButton(
                            onClick = { onPick(track.serverId) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // A track with a blank title is labelled by its server id instead,
                                // so every row still has visible text.
                                Text(track.title.ifBlank { "Трек #${track.serverId}" }, color = p.text)
                                Text(
                                    categoryIdentity(track.category).fullTitle,
                                    color = p.textSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // The spacer sits inside this branch, so no gap appears above the community group
                // when it is shown alone without own tracks.
                if (communityOnly.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("Треки сообщества", color = p.accent, style = MaterialTheme.typography.labelSmall)
                    communityOnly.forEach { track ->
                        TextButton(
                            onClick = { onPick(track.serverId) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(track.title.ifBlank { "Трек #${track.serverId}" }, color = p.text)
                                Text(
                                    categoryIdentity(track.category).fullTitle,
                                    color = p.textSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // This message appears only when neither group has anything to list, leaving just
                // the "no track" option above it.
                if (myServer.isEmpty() && communityOnly.isEmpty()) {
                    Text(
                        "Нет доступных треков. Сначала сохраните трек на сервере.",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.textSecondary,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
        },
        containerColor = p.surface,
    )
}
