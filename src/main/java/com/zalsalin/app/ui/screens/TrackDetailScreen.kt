/*
 * Builds the detail screen for the track currently selected in AppViewModel, and collects the
 * selected track, its ghost attempts and the signed-in user as lifecycle-aware state. If no track
 * is selected, it shows only a notice and a back button. Otherwise it lays out a map header,
 * stats, marks, segments and attempts, then actions that depend on the track's status, serverId,
 * ownerId and the user's role. Every action goes through a vm call or the navigation callbacks.
 * Three local flags open the edit, delete and report dialogs, which are composed after the
 * scrolling column. The publish button appears for drafts, rejected tracks and tracks with no
 * serverId, but not while the track is pending.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalsalin.app.data.Attempt
import com.zalsalin.app.data.difficultyLabel
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.data.formatDuration
import com.zalsalin.app.data.formatSpeed
import com.zalsalin.app.data.weatherLabel
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.ConfirmDialog
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.OsmTrackMap
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.SectionHeader
import com.zalsalin.app.ui.components.StatTile
import com.zalsalin.app.ui.components.StatusBadge
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import com.zalsalin.app.ui.theme.categoryIdentity

@Composable
fun TrackDetailScreen(vm: AppViewModel, onBack: () -> Unit, onRecord: () -> Unit) {
    // The palette supplies the text, warning and surface colours used below. Category-specific
    // colours come from categoryAccent instead.
    val p = TrailTheme.palette
    // selectedTrack can emit null when nothing is selected. attempts and user are read alongside
    // it, so every emission recomposes this screen.
    val nullableTrack by vm.selectedTrack.collectAsStateWithLifecycle()
    val attempts by vm.attempts.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    // These dialog flags use plain remember, so they survive recomposition. They reset to false if
    // the activity is recreated.
    var showDelete by remember { mutableStateOf(false) }
    var showEdit by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    // The delegated state property cannot be smart-cast. Copying it into a local val lets the null
    // check below narrow track to non-null for the rest of the function.
    val track = nullableTrack
    // With no track, the function returns before any dialog is composed. So no vm call here can
    // ever receive a null track.
    if (track == null) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(18.dp)) {
            InfoBanner("Трек не выбран"); Spacer(Modifier.height(12.dp))
            SecondaryButton("Назад", onBack)
        }
        return
    }
    val accent = categoryAccent(track.category)
    val identity = categoryIdentity(track.category)
    // At least two points are needed to draw a line. A track with zero or one point counts as
    // having no geometry and gets the loading banner further down.
    val hasGeometry = track.points.size > 1
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        // Hero
        Box(Modifier.fillMaxWidth().height(310.dp), contentAlignment = Alignment.TopStart) {
            // Each mark stores a point index in i. getOrNull turns an index outside points into
            // null, and mapNotNull drops it. For example, a mark with i = 12 on a 10-point track
            // produces no pin instead of throwing.
            OsmTrackMap(track.points, Modifier.fillMaxSize(), accent, track.marks.mapNotNull { track.points.getOrNull(it.i) }, null, false, true, true, false, false)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Box(Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.32f)), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = Color.White) } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The icon and tint follow track.bookmarked. The tap calls the same
                    // vm.bookmark as the "В офлайн" button below, so both controls act on the same
                    // flag.
                    IconButton(onClick = { vm.bookmark(track) }) { Box(Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(0.32f)), contentAlignment = Alignment.Center) { Icon(if (track.bookmarked) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder, "В офлайн", tint = if (track.bookmarked) accent else Color.White) } }
                }
            }
            Column(Modifier.align(Alignment.BottomStart).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.94f)))).fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Text(identity.fullTitle, color = accent, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp)); StatusBadge(track.status) }
                Spacer(Modifier.height(6.dp))
                Text(track.title, color = Color.White, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A non-blank owner string is shown as is. Otherwise, if ownerId equals the
                    // user's id, the user's name is shown, with "Вы" when the name is null. Any
                    // other case shows "Сообщество". When ownerId and user are both null, null ==
                    // null holds, so "Вы" is shown.
                    val owner = track.owner.ifBlank { if (track.ownerId == user?.id) user?.name ?: "Вы" else "Сообщество" }
                    Text(owner, color = Color.White.copy(0.75f), style = MaterialTheme.typography.labelSmall)
                    Text(" · ", color = Color.White.copy(0.4f))
                    Text(difficultyLabel(track), color = Color.White.copy(0.75f), style = MaterialTheme.typography.labelSmall)
                    Text(" · ", color = Color.White.copy(0.4f))
                    // The header repeats the distance and difficulty that the stat tiles show
                    // below. Both read the same track.stats.distM and difficultyLabel, so they
                    // cannot disagree.
                    Text(formatDistance(track.stats.distM), color = Color.White.copy(0.75f), style = MaterialTheme.typography.labelSmall)
                    Text(" · © OpenStreetMap", color = Color.White.copy(0.55f))
                }
            }
        }
        Column(Modifier.padding(horizontal = 18.dp)) {
            Spacer(Modifier.height(14.dp))
            // KPI
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The six tiles sit in two rows of three, and each tile takes weight 1f, so every
                // tile in a row gets an equal share of the width. The values are formatted by the
                // data-layer helpers, not here.
                StatTile(formatDistance(track.stats.distM), "дистанция", accent, Modifier.weight(1f))
                StatTile(formatDuration(track.stats.durS), "время", TrailColors.blue, Modifier.weight(1f))
                StatTile(difficultyLabel(track), "сложность", TrailColors.amber, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile(formatSpeed(track.stats.avg), "средняя", TrailColors.lime, Modifier.weight(1f))
                StatTile(weatherLabel(track.weather), "погода", TrailColors.lavender, Modifier.weight(1f))
                StatTile("${track.likes}", "лайков", TrailColors.orange, Modifier.weight(1f))
            }
            Spacer(Modifier.height(14.dp))
            // The banner is shown only when hasGeometry is false. The primary button below stays
            // enabled even then.
            if (!hasGeometry) { InfoBanner("Геометрия трека загружается с сервера. Если связи нет — доступны только сохранённые копии.", Icons.Rounded.Route, p.warning); Spacer(Modifier.height(10.dp)) }
            // setReference runs before onRecord, so the reference track is already set in the view
            // model when navigation to the recording screen happens.
            PrimaryButton("Ехать по этому треку", { vm.setReference(track); onRecord() }, icon = Icons.Rounded.Route, filled = true, accent = accent)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The filled heart depends on the track's total like count, not on whether this
                // user liked it. With likes = 0 it shows the outline, and with any positive count
                // it shows the filled icon.
                Box(Modifier.weight(1f)) { SecondaryButton("Нравится", { vm.like(track) }, icon = if (track.likes > 0) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder) }
                Box(Modifier.weight(1f)) { SecondaryButton("В офлайн", { vm.bookmark(track) }, icon = Icons.Rounded.Bookmark) }
            }
            // Описание
            if (track.descr.isNotBlank()) { Spacer(Modifier.height(20.dp)); SectionHeader("Описание"); Spacer(Modifier.height(6.dp)); Text(track.descr, color = p.textSecondary, style = MaterialTheme.typography.bodyMedium) }
            // Отметки
            Spacer(Modifier.height(20.dp)); SectionHeader("Отметки", if (track.marks.isEmpty()) "Пока нет" else "${track.marks.size} на маршруте"); Spacer(Modifier.height(6.dp))
            // An empty list shows a hint instead of rows. Non-empty marks are numbered from 1
            // using i + 1, in list order, with text only; their map positions appear as pins in
            // the header.
            if (track.marks.isEmpty()) Text("Автор не оставил отметок. Можно добавить свои во время записи.", color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
            else track.marks.forEachIndexed { i, m -> Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(28.dp).clip(CircleShape).background(accent.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) { Text("${i + 1}", color = accent, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }; Spacer(Modifier.width(10.dp)); Text(m.text, color = p.text, style = MaterialTheme.typography.bodyMedium) } }
            // Сегменты
            if (track.segments.isNotEmpty()) {
                Spacer(Modifier.height(18.dp)); SectionHeader("Участки", "Авторазметка по скорости"); Spacer(Modifier.height(6.dp))
                // Only the first six segments are listed. Any beyond that are not reachable from
                // this screen.
                track.segments.take(6).forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(p.surfaceHigh.copy(alpha = 0.45f)).padding(11.dp), verticalAlignment = Alignment.Top) {
                        // The only kind with special handling is "hard", which gets a warning icon
                        // and the "Сложный участок" title. Every other value, including an empty
                        // or unknown kind, is shown as a speed segment.
                        Icon(if (s.kind == "hard") Icons.Rounded.Warning else Icons.Rounded.Star, null, Modifier.size(16.dp), tint = if (s.kind == "hard") p.warning else TrailColors.blue)
                        Spacer(Modifier.width(8.dp))
                        Column { Text(if (s.kind == "hard") "Сложный участок" else "Скоростной участок", color = p.text, style = MaterialTheme.typography.labelMedium); Text(s.note, color = p.textSecondary, style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
            // Ghost
            Spacer(Modifier.height(18.dp)); SectionHeader("Ghost-заезды", if (attempts.isEmpty()) "Экспериментально" else "Топ по времени прохождения"); Spacer(Modifier.height(6.dp))
            // Attempts appear in the order the view model provides, capped at six, with ranks 1 to
            // 6 from the list position. This screen does no sorting of its own.
            if (attempts.isEmpty()) Text("Пока никто не записал попытку. Ghost — эксперимент: сравнение времени на офлайн-маршруте, без рейтингов скорости на дорогах.", color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
            else GlassCard(Modifier.fillMaxWidth()) { attempts.take(6).forEachIndexed { i, a -> AttemptRow(i + 1, a) }; Spacer(Modifier.height(6.dp)); Text("Ghost-режим экспериментальный. Время — единственная метрика, без поощрения риска.", style = MaterialTheme.typography.labelSmall, color = p.textSecondary.copy(alpha = 0.8f)) }
            // Редактирование / публикация / удаление / жалоба
            if (track.status == "pending") { Spacer(Modifier.height(14.dp)); InfoBanner("Трек уже на проверке у администратора.", Icons.Rounded.Flag, p.warning) }
            else if (track.serverId != null && track.status != "draft" && track.status != "rejected") Unit
            else { Spacer(Modifier.height(18.dp)); PrimaryButton(if (user == null) "Войти и опубликовать" else "Опубликовать трек", { if (user == null) vm.showMessage("Войдите в профиль, чтобы публиковать") else vm.publishLocal(track) }, accent = accent) }
            // Edit and delete require a signed-in user. Beyond that, the track must be local-only
            // (serverId null), owned by this user, or the user must be an admin. A guest sees
            // neither button.
            if (user != null && (track.serverId == null || track.ownerId == user?.id || user?.isAdmin == true)) {
                // EditTrackDialog closes only when vm.updateTrack calls back with ok = true. A
                // failed save keeps the form open with the user's input. Dismissing clears the
                // flag directly.
                Spacer(Modifier.height(10.dp)); SecondaryButton("Редактировать трек", { showEdit = true }, icon = Icons.Rounded.Edit)
                Spacer(Modifier.height(10.dp)); SecondaryButton("Удалить трек", { showDelete = true }, icon = Icons.Rounded.Delete, danger = true)
            }
            // Reporting is offered only on a published track with a known owner, to a signed-in
            // non-admin who is not that owner. A user who sees the edit buttons for being the
            // owner or an admin never sees this one.
            if (user != null && track.serverId != null && track.ownerId != null && track.ownerId != user?.id && user?.isAdmin != true) { Spacer(Modifier.height(10.dp)); SecondaryButton("Пожаловаться на трек", { showReport = true }, icon = Icons.Rounded.Flag) }
            // This footer is drawn unconditionally at the end of the column, whatever the track's
            // status or the user's role.
            Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.Flag, null, Modifier.size(13.dp), tint = p.textSecondary); Spacer(Modifier.width(5.dp)); Text("Маршрут — это информация, а не гарантия проходимости. Оценивайте погоду и свой опыт.", color = p.textSecondary.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall) }
        }
    }
    // Диалоги
    if (showEdit) EditTrackDialog(track, { showEdit = false }, { t, d, s, w -> vm.updateTrack(track, t, d, s, w) { ok -> if (ok) showEdit = false } })
    // The dialog flag is cleared, then deleteLocal runs, then onBack leaves the screen, so nothing
    // stays open on a track that is being removed.
    if (showDelete) ConfirmDialog("Удалить трек?", "Трек, точки и отметки будут удалены с устройства. Если он опубликован, запись удалится и с сервера.", "Удалить", onConfirm = { showDelete = false; vm.deleteLocal(track); onBack() }, onDismiss = { showDelete = false }, destructive = true)
    // The dialog requires serverId as well as the flag, because both the ReportTarget and
    // vm.report take that id. The flag is cleared only after report has been called.
    if (showReport && track.serverId != null) ReportDialog(ReportTarget("track", track.serverId, "Жалоба на трек", "Пожаловаться на трек"), { showReport = false }, { c -> vm.report("track", track.serverId, "Жалоба на трек", c); showReport = false })
}

/**
 * Draws one ghost-attempt row: the rank, the attempt's name filling the free width, and its
 * formatted duration on the right.
 */
@Composable
private fun AttemptRow(rank: Int, attempt: Attempt) {
    val p = TrailTheme.palette
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Ranks 1, 2 and 3 each get their own colour. Rank 4 and beyond fall back to the secondary
        // text colour. The fixed 26 dp width keeps the names aligned for one- and two-digit ranks.
        Text("$rank", style = MaterialTheme.typography.titleMedium, modifier = Modifier.width(26.dp), color = when (rank) { 1 -> TrailColors.amber; 2 -> Color(0xFFC7D2DD); 3 -> Color(0xFFC08A5B); else -> p.textSecondary })
        Text(attempt.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f), color = p.text)
        // The same formatDuration helper formats the track's own time tile, so attempt times and
        // the track time read alike.
        Text(formatDuration(attempt.durS), style = MaterialTheme.typography.labelLarge, color = p.text)
    }
}
