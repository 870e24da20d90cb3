/*
 * Drives a recording session from model.recording: before the start it shows the category picker,
 * an optional reference track and the start button; once the session is active it composes a
 * different body with the live map, GPS status, stats, pause and resume, marks, finish and
 * discard. Starting goes through a permission request whose callback starts recording with the
 * chosen category and reference, then clears the reference from the model. A local one-second tick
 * supplies the clock for the elapsed time, and the discard confirmation is composed after the
 * column.
 */
package com.zalsalin.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.data.formatDuration
import com.zalsalin.app.data.formatSpeed
import com.zalsalin.app.data.markPlaceholderFor
import com.zalsalin.app.data.quickMarksFor
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.CategorySelectorRow
import com.zalsalin.app.ui.components.ConfirmDialog
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.OsmTrackMap
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.StatTile
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import com.zalsalin.app.ui.theme.categoryIdentity
import kotlinx.coroutines.delay

/**
 * The recorder: picks the category before the start, then shows the live session (time, distance,
 * speed, GPS fix, the route so far) with pause, marks, finish and discard.
 */
@Composable
fun RecordScreen(model: AppViewModel, onBack: () -> Unit, onFinish: () -> Unit) {
    val p = TrailTheme.palette
    val recording by model.recording.collectAsStateWithLifecycle()
    val feedCategory by model.feedCategory.collectAsStateWithLifecycle()
    val reference by model.pendingReference.collectAsStateWithLifecycle()
    // A reference track brings its own category; otherwise the feed category is the default.
    var category by remember(feedCategory, reference?.localId) { mutableStateOf(reference?.category ?: feedCategory) }
    // Kept as a State object rather than a delegate so it can be handed to RecordItemContent,
    // which writes quick marks into it.
    val markText = remember { mutableStateOf("") }
    // Set only by the permission callback; it stays true until a later request grants location.
    var denied by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Ticks every second while recording, so the time moves between GPS fixes.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on recording.active: the loop starts when a session becomes active and stops by its
    // own check or by cancellation when active flips. It keeps ticking while paused; how paused
    // time counts is left to elapsedSeconds.
    LaunchedEffect(recording.active) {
        while (recording.active) { now = System.currentTimeMillis(); delay(1_000) }
    }
    // Location is required; notifications (Android 13+) only show the recording in the shade.
    val permissions = listOfNotNull(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
    ).toTypedArray()
    // Recording starts only from this callback. denied is true when neither fine nor coarse
    // location came back granted, so either one is enough; the notification result is ignored.
    // Example: fine refused and coarse granted gives denied false, and recording starts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        denied = result[Manifest.permission.ACCESS_FINE_LOCATION] != true && result[Manifest.permission.ACCESS_COARSE_LOCATION] != true
        if (!denied) {
            model.startRecording(category, reference)
            // The reference is cleared after being handed to startRecording, so the next session
            // starts without it.
            model.clearReference()
        }
    }
    // Once a session runs, its own category sets colors and titles; the picker's value matters
    // only before the start.
    val activeCategory = if (recording.active) recording.category else category
    val accent = categoryAccent(activeCategory)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 8.dp, bottom = 108.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("TRAIL FOR ALL", color = accent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
                // Three states: not active, paused, or recording.
                Text(
                    when { !recording.active -> "Запись маршрута"; recording.paused -> "Пауза"; else -> "Идёт запись" },
                    color = p.text, style = MaterialTheme.typography.headlineMedium,
                )
                Text(categoryIdentity(activeCategory).fullTitle, color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onBack) { Text("На главную", color = p.textSecondary) }
        }
        Spacer(Modifier.height(12.dp))

        // A session brought back from disk after the process was killed.
        if (recording.restored) {
            GlassCard(Modifier.fillMaxWidth(), accent = accent) {
                Text("Запись восстановлена", color = p.text, style = MaterialTheme.typography.titleSmall)
                Text("Приложение закрывалось во время записи. Точки сохранены — можно продолжить.", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                Row {
                    TextButton(onClick = { model.restoreRecording() }) { Text("Продолжить запись", color = accent, fontWeight = FontWeight.Bold) }
                    TextButton(onClick = { model.dismissRestored() }) { Text("Скрыть", color = p.textSecondary) }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // The error stays on screen until the user acknowledges it with clearRecordingError.
        recording.gpsError?.let { error ->
            InfoBanner(error, Icons.Rounded.Warning, p.danger)
            TextButton(onClick = { model.clearRecordingError() }) { Text("Понятно", color = p.textSecondary) }
            Spacer(Modifier.height(6.dp))
        }

        // Pre-start body; return@Column ends the column's content here, so the live part below is
        // composed only for an active session.
        if (!recording.active) {
            Text("Формат", color = p.textSecondary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(7.dp))
            CategorySelectorRow(category) { category = it }
            Spacer(Modifier.height(12.dp))
            // Dropping the reference also changes the category key above, so the picker falls back
            // to the feed category.
            reference?.let { ref ->
                GlassCard(Modifier.fillMaxWidth(), accent = TrailColors.lavender) {
                    Text("Заезд по треку «${ref.title}»", color = p.text, style = MaterialTheme.typography.titleSmall)
                    Text("Время прохождения сохранится как экспериментальная попытка.", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    TextButton(onClick = { model.clearReference() }) { Text("Ехать без эталона", color = p.textSecondary) }
                }
                Spacer(Modifier.height(12.dp))
            }
            if (denied) {
                InfoBanner("Без доступа к геолокации запись невозможна. Разрешите его в настройках телефона.", Icons.Rounded.GpsFixed, p.warning)
                Spacer(Modifier.height(12.dp))
            }
            // Each tap asks again; when the permissions are already granted the callback returns
            // at once with grants and recording starts.
            PrimaryButton("Начать запись", { launcher.launch(permissions) }, icon = Icons.Rounded.PlayArrow, color = accent)
            Spacer(Modifier.height(12.dp))
            InfoBanner("Запись идёт в фоне: экран можно выключить. Точки хранятся на устройстве, пока вы не опубликуете трек.", Icons.Rounded.GpsFixed, p.success)
            return@Column
        }

        GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
            Box(Modifier.fillMaxWidth().height(260.dp)) {
                // Marks hold point indexes; mapNotNull drops any index outside points instead of
                // failing, e.g. index 5 with 3 points gives no marker.
                OsmTrackMap(
                    points = recording.points,
                    modifier = Modifier.fillMaxSize(),
                    accent = accent,
                    marks = recording.marks.mapNotNull { recording.points.getOrNull(it.i) },
                    current = recording.points.lastOrNull(),
                    followCurrent = true,
                    emptyLabel = "Ждём первую точку GPS…",
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The fix counts as live for 12 s after the last accepted point.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (recording.hasFix) p.success else p.warning))
            Spacer(Modifier.width(7.dp))
            // Accuracy is truncated, not rounded: 7.9 m shows as ±7.
            Text(
                if (recording.hasFix) "GPS: точность ±${recording.lastFixAccuracyM.toInt()} м" else "Ищем спутники…",
                color = p.textSecondary, style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.weight(1f))
            Text("${recording.points.size} точек", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // elapsedSeconds takes the ticking now, so the time moves between GPS points; distance
            // and speed change only when the session state does.
            StatTile(formatDuration(recording.elapsedSeconds(now).toDouble()), "время", accent, Modifier.weight(1f))
            StatTile(formatDistance(recording.distanceM), "дистанция", TrailColors.blue, Modifier.weight(1f))
            StatTile(formatSpeed(recording.currentSpeedKmh), "скорость", TrailColors.lime, Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        // The same slot shows resume while paused and pause otherwise.
        if (recording.paused) {
            PrimaryButton("Продолжить", { model.resumeRecording() }, icon = Icons.Rounded.PlayArrow, color = accent)
        } else {
            SecondaryButton("Пауза", { model.pauseRecording() }, icon = Icons.Rounded.Pause)
        }

        Spacer(Modifier.height(16.dp))
        Text("Отметка", color = p.textSecondary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(7.dp))
        // The placeholder and quick marks follow the session's category, not the picker's.
        TrailTextField(markText.value, { markText.value = it }, "Что здесь?", placeholder = markPlaceholderFor(recording.category))
        Spacer(Modifier.height(8.dp))
        // A quick mark fills the field; the mark is placed by the button below.
        val quick = quickMarksFor(recording.category)
        // RecordItemContent returns a function that takes the item scope and an index; it is
        // called once per item below.
        val chip = RecordItemContent(quick, p, markText)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            items(quick.size) { i -> chip(this, i) }
        }
        Spacer(Modifier.height(8.dp))
        // The field's text goes to addMark as typed, blank included, and the field is cleared
        // right after.
        SecondaryButton("Поставить отметку", { model.addMark(markText.value); markText.value = "" }, icon = Icons.Rounded.Flag)

        Spacer(Modifier.height(18.dp))
        // finishRecording is called before onFinish leaves the screen.
        PrimaryButton("Завершить", { model.finishRecording(); onFinish() }, icon = Icons.Rounded.Stop, color = accent)
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Удалить запись", { confirmDiscard = true }, icon = Icons.Rounded.Delete)
    }

    // Discarding needs confirmation; the dialog is closed first and discardRecording runs after.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "Удалить запись?",
            message = "Все точки и отметки этой записи пропадут.",
            destructiveLabel = "Удалить",
            onConfirm = {
                confirmDiscard = false
                model.discardRecording()
            },
            onDismiss = { confirmDiscard = false },
            destructive = true
        )
    }
}
