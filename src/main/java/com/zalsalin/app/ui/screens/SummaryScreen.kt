/*
 * Shows the summary for the finished recording held in the view model, or a short placeholder with
 * a way home when there is none. The editable title, description, tags, weather and publish choice
 * start from the track. They live only in local Compose state keyed by the track's localId. Saving
 * hands them to vm.saveFinishedTrack and only a true result acknowledges the summary and leaves
 * through onDone. Closing and confirmed deletion also acknowledge before onDone. If posting is
 * chosen with no signed-in user, the main button calls onLogin instead of saving.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalsalin.app.data.difficultyLabel
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.data.formatDuration
import com.zalsalin.app.data.formatSpeed
import com.zalsalin.app.data.weatherLabel
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.ConfirmDialog
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.OsmTrackMap
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.SectionHeader
import com.zalsalin.app.ui.components.StatTile
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import com.zalsalin.app.ui.theme.categoryIdentity

/**
 * onDone is called only after vm.acknowledgeSummary() on every exit path except the empty
 * placeholder, and onLogin is called only when posting is chosen without a user.
 */
@Composable
fun SummaryScreen(
    vm: AppViewModel,
    onDone: () -> Unit,
    onLogin: () -> Unit
) {
    val palette = TrailTheme.palette
    // All three flows are collected with the lifecycle, so any change to the recording, the user
    // or the saving flag recomposes the whole screen.
    val recording by vm.recording.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    // A null finished track means there is nothing to summarise, and the placeholder branch below
    // is taken.
    val track = recording.finished

    // Because of this early return, none of the editable state below is created until a finished
    // track exists.
    if (track == null) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(18.dp)
        ) {
            Text("Итог", color = palette.text, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))
            InfoBanner("Нет завершённой записи. Начните маршрут на вкладке «Запись».")
            Spacer(Modifier.height(12.dp))
            SecondaryButton("На главную", onDone)
        }
        return
    }

    // Keying on localId keeps edits across recompositions of the same track. A different finished
    // track starts again from its own stored values.
    var title by remember(track.localId) { mutableStateOf(track.title) }
    var description by remember(track.localId) { mutableStateOf(track.descr) }
    // Tags are edited as one comma-separated string and split back into a list only when saving.
    var tags by remember(track.localId) { mutableStateOf(track.tags.joinToString(", ")) }
    var weather by remember(track.localId) { mutableStateOf(track.weather) }
    // The default is read once per track, so signing in or out later does not flip the switch by
    // itself. It starts on only if a user existed when the state was first created.
    var postToCommunity by remember(track.localId) { mutableStateOf(user != null) }
    // Not keyed on the track, so only the dialog callbacks reset it.
    var confirmDelete by remember { mutableStateOf(false) }
    val identity = categoryIdentity(track.category)
    val accent = categoryAccent(track.category)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 4.dp, bottom = 40.dp)
    ) {
        // Заголовок
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the heading take the free width and pushes the close button to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "TRAIL FOR ALL",
                    color = accent,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold
                )
                Text("Маршрут записан", color = palette.text, style = MaterialTheme.typography.headlineMedium)
            }
            // Closing acknowledges and leaves without saving. Edits held only in this screen's
            // state are not passed anywhere.
            IconButton(onClick = { vm.acknowledgeSummary(); onDone() }) {
                Icon(Icons.Rounded.Close, "Закрыть", tint = palette.textSecondary)
            }
        }

        Spacer(Modifier.height(12.dp))
        // Hero-карта с треком
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            accent = accent,
            contentPadding = PaddingValues(0.dp)
        ) {
            Box(Modifier.fillMaxWidth().height(224.dp)) {
                // Marks store point indices in i, and getOrNull drops any out of range. For
                // example, a mark with i = 50 on a 40-point track draws nothing. The map is static
                // and auto-fitted.
                OsmTrackMap(
                    points = track.points,
                    accent = accent,
                    marks = track.marks.mapNotNull { track.points.getOrNull(it.i) },
                    autoFit = true,
                    showEndpointLabels = true,
                    interactive = false,
                    showAttribution = false,
                    modifier = Modifier.fillMaxSize()
                )
                // Градиенты поверх карты для читаемости
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.30f))
                )
                // This gradient sits on top of the flat 30% dim and is darkest at the bottom edge,
                // where the title text is placed.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Black.copy(alpha = 0.52f),
                                0.42f to Color.Black.copy(alpha = 0.30f),
                                1f to Color.Black.copy(alpha = 0.98f)
                            )
                        )
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "ГОТОВО",
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall,
                        letterSpacing = 1.8.sp
                    )
                    // The OpenStreetMap credit is drawn here because the map's own attribution is
                    // turned off above.
                    Text(
                        "${difficultyLabel(track)} · © OpenStreetMap",
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)
                ) {
                    // The title comes from the edited state, so typing updates the hero card at
                    // once, and a blank title shows the fallback.
                    Text(
                        title.ifBlank { "Без названия" },
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(3.dp))
                    // The weather label follows the selected chip, not the stored track value.
                    Text(
                        "${identity.fullTitle} · ${weatherLabel(weather)}",
                        color = Color.White.copy(alpha = 0.70f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Плитки статистики
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Figures are read from the precomputed track.stats and are not recalculated on this
            // screen.
            StatTile(formatDistance(track.stats.distM), "дистанция", accent, Modifier.weight(1f))
            StatTile(formatDuration(track.stats.durS), "время", TrailColors.blue, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(formatSpeed(track.stats.avg), "средняя", TrailColors.lime, Modifier.weight(1f))
            // This counts every stored point, the raw list handed to the map.
            StatTile("${track.points.size}", "точек GPS", TrailColors.lavender, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(formatSpeed(track.stats.max), "максимум", TrailColors.amber, Modifier.weight(1f))
            // This counts all marks, including any that the map skipped for an out-of-range index.
            StatTile("${track.marks.size}", "отметок", TrailColors.orange, Modifier.weight(1f))
        }

        Spacer(Modifier.height(16.dp))
        SectionHeader("Детали трека", "Название увидят в сообществе")
        Spacer(Modifier.height(8.dp))
        // Each field writes only to local state; nothing reaches the view model until the save
        // button is pressed.
        TrailTextField(title, { title = it }, "Название")
        Spacer(Modifier.height(9.dp))
        TrailTextField(
            description, { description = it }, "Описание",
            placeholder = "Что важно знать перед выездом", singleLine = false, minLines = 3
        )
        Spacer(Modifier.height(9.dp))
        TrailTextField(tags, { tags = it }, "Теги через запятую", placeholder = "лес, брод, выходные")

        Spacer(Modifier.height(14.dp))
        Text("Погода во время выезда", color = palette.textSecondary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(7.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only these four keys can be chosen. If the track's stored weather is none of them,
            // no chip looks selected until one is tapped.
            listOf("dry", "rain1", "rain2", "rain3").forEach { key ->
                val selected = weather == key
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) accent.copy(alpha = 0.16f) else palette.surfaceHigh.copy(alpha = 0.55f))
                        .border(1.dp, if (selected) accent.copy(alpha = 0.65f) else palette.border, RoundedCornerShape(50))
                        .clickable { weather = key }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        weatherLabel(key),
                        color = if (selected) accent else palette.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Переключатель «Отправить в сообщество»
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            accent = if (postToCommunity) accent else null
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Отправить в сообщество", color = palette.text, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (postToCommunity) "После проверки админом трек появится на карте"
                        else "Останется только на устройстве",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Switch(
                    checked = postToCommunity,
                    onCheckedChange = { postToCommunity = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = TrailColors.ink,
                        checkedTrackColor = accent,
                        uncheckedThumbColor = palette.textSecondary,
                        uncheckedTrackColor = palette.surfaceHigh
                    )
                )
            }
        }

        // A reference track marks this recording as a ride along an existing track. The banner
        // only informs, and the save call below passes no reference.
        if (recording.finishedReference != null) {
            Spacer(Modifier.height(10.dp))
            InfoBanner(
                "Заезд по треку «${recording.finishedReference?.title}»: время будет сохранено как " +
                    "экспериментальная попытка. Без рейтинга скорости на дорогах общего пользования.",
                icon = Icons.Rounded.Flag,
                color = TrailColors.lavender
            )
        }
        // Shown while posting is on and nobody is signed in, the same condition that turns the
        // main button into a login action.
        if (postToCommunity && user == null) {
            Spacer(Modifier.height(10.dp))
            InfoBanner(
                "Чтобы опубликовать трек, войдите в аккаунт. Локальный черновик сохранится в любом случае.",
                icon = Icons.Rounded.GpsFixed,
                color = palette.warning
            )
        }

        Spacer(Modifier.height(18.dp))
        // Order matters. The saving state wins over every other label, and the signed-out case
        // must be checked before plain posting or it would read as a normal send.
        val buttonTitle = when {
            saving -> "Сохраняем…"
            postToCommunity && user == null -> "Войти и опубликовать"
            postToCommunity -> "Сохранить и отправить"
            else -> "Сохранить черновик"
        }
        PrimaryButton(
            title = buttonTitle,
            loading = saving,
            accent = accent,
            icon = Icons.Rounded.Check,
            onClick = {
                if (postToCommunity && user == null) {
                    onLogin()
                } else {
                    vm.saveFinishedTrack(
                        title, description, weather,
                        tags.split(",").map { it.trim() }.filter { it.isNotBlank() },
                        postToCommunity
                    ) { saved ->
                        if (saved) { vm.acknowledgeSummary(); onDone() }
                    }
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        // Deletion is not immediate. It only raises the confirmation dialog below.
        SecondaryButton(
            title = "Удалить запись",
            icon = Icons.Rounded.Delete,
            destructive = true,
            onClick = { confirmDelete = true }
        )

        Spacer(Modifier.height(12.dp))
        // A small footnote row of three icons and an explanatory text about how the statistics are
        // derived.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Rounded.Route, null, Modifier.size(14.dp), palette.textSecondary)
            Icon(Icons.Rounded.Timeline, null, Modifier.size(14.dp), palette.textSecondary)
            Icon(Icons.Rounded.Speed, null, Modifier.size(14.dp), palette.textSecondary)
            Text(
                "Статистика считается по реальным GPS-точкам. Выбросы отсеиваются той же " +
                    "математикой, что и на сервере.",
                color = palette.textSecondary.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // The dialog is placed after the scrolling column so it is composed over the screen.
    // Confirming closes it, deletes the local track, acknowledges the summary and leaves through
    // onDone, in that order.
    if (confirmDelete) {
        ConfirmDialog(
            title = "Удалить маршрут?",
            message = "Запись и все её точки будут удалены с устройства.",
            destructiveLabel = "Удалить",
            onConfirm = {
                confirmDelete = false
                vm.deleteLocal(track)
                vm.acknowledgeSummary()
                onDone()
            },
            onDismiss = { confirmDelete = false },
            destructive = true
        )
    }
}
