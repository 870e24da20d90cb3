/*
 * Builds the profile tab from four view-model flows (user, local tracks, rides, update state) and
 * derives statistics and achievements from them on every recomposition. Taps either call the
 * navigation lambdas passed in or call view-model actions such as deleting a track, downloading or
 * installing an update, checking for updates, logging out or deleting the account. Two local
 * boolean flags decide whether the developer-contact dialog and the account-deletion confirmation
 * are shown. Both dialogs are declared after the scrolling column, outside it. The private
 * LocalTrackRow and MenuRow builders supply the repeated row layouts.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalsalin.app.data.Achievements
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.data.formatSize
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.AchievementRow
import com.zalsalin.app.ui.components.Avatar
import com.zalsalin.app.ui.components.ConfirmDialog
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.SectionHeader
import com.zalsalin.app.ui.components.StatTile
import com.zalsalin.app.ui.components.StatusBadge
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent

/**
 * The navigation lambdas are only invoked from click handlers, so composing this screen never
 * navigates by itself.
 */
@Composable
fun ProfileScreen(
    vm: AppViewModel,
    onAuth: () -> Unit,
    onSettings: () -> Unit,
    onAdmin: () -> Unit,
    onTrack: (Track) -> Unit,
    onMyMap: () -> Unit
) {
    val p = TrailTheme.palette
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new value recomposes the screen.
    val user by vm.user.collectAsStateWithLifecycle()
    val tracks by vm.localTracks.collectAsStateWithLifecycle()
    val rides by vm.rides.collectAsStateWithLifecycle()
    val update by vm.update.collectAsStateWithLifecycle()
    // remember keeps these flags across recompositions but not across a configuration change, so
    // an open dialog closes when the activity is recreated.
    var developerContact by remember { mutableStateOf(false) }
    var delete by remember { mutableStateOf(false) }
    // A plain call rather than a collected flow, so it is re-evaluated on each recomposition of
    // this screen.
    val owned = vm.ownedTracks()
    // Counts rides whose member list contains the signed-in user's id. Example: with 3 rides and
    // the user in 2 of them the result is 2. When signed out the count is 0.
    val joinedRides = user?.let { me -> rides.count { me.id in it.members } } ?: 0
    // When signed out, 0L is passed as the user id to both summary and compute, so the tiles and
    // the achievement list get the same inputs.
    val stats = Achievements.summary(owned, joinedRides, user?.id ?: 0L)
    val achievements = Achievements.compute(owned, joinedRides, user?.id ?: 0L)
    // The card accent follows the category of the first local track, so the list order decides the
    // colour. An empty list falls back to the palette accent.
    val accent = if (tracks.isEmpty()) p.accent else categoryAccent(tracks.first().category)

    // All content sits in one scrolling Column rather than a lazy list, so every track row is
    // composed even when it is off screen.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 8.dp, bottom = 108.dp)
    ) {
        Text("TRAIL FOR ALL", color = accent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
        Text("Профиль", color = p.text, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(14.dp))

        GlassCard(Modifier.fillMaxWidth(), accent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(user?.name ?: "Гость", 64.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(user?.name ?: "Гость", color = p.text, style = MaterialTheme.typography.titleLarge)
                    // The admin case must come first because an admin is also a non-null user. `==
                    // true` makes a null user fall through to the guest text.
                    Text(
                        when {
                            user?.isAdmin == true -> "Администратор сообщества"
                            user != null -> "Участник сообщества"
                            else -> "Войдите, чтобы публиковать треки и участвовать в событиях"
                        },
                        color = p.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The sign-in button appears only for guests. Signed-in users reach logout through the
            // menu further down.
            if (user == null) {
                Spacer(Modifier.height(12.dp))
                PrimaryButton("Войти или создать аккаунт", onAuth, icon = Icons.Rounded.Login, color = accent)
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // "%.0f" rounds to whole kilometres. Example: 12.6 is shown as "13" and 0.4 as "0".
            StatTile("%.0f".format(stats.km), "км", accent, Modifier.weight(1f))
            StatTile(stats.routes.toString(), "маршрутов", TrailColors.blue, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            StatTile(stats.marks.toString(), "отметок", TrailColors.lime, Modifier.weight(1f))
            // Shows progress as unlocked over total. Example: 3 of 10 achievements gives "3/10".
            StatTile("${stats.achievementsUnlocked}/${stats.achievementsTotal}", "достижений", TrailColors.lavender, Modifier.weight(1f))
        }

        Spacer(Modifier.height(20.dp))
        SectionHeader("Достижения", "За исследование, а не за скорость", "Все")
        Spacer(Modifier.height(4.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            achievements.forEach { AchievementRow(it) }
        }

        Spacer(Modifier.height(20.dp))
        // This count is taken from localTracks, while the tiles above are computed from
        // ownedTracks(), so the two numbers come from different lists.
        SectionHeader("Мои маршруты", "${tracks.size} сохранено", "На главную")
        Spacer(Modifier.height(6.dp))
        if (tracks.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Пока нет записанных маршрутов. Первый трек появится здесь после записи.", color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // Deleting a row calls vm.deleteLocal straight away, with no confirmation step, unlike
            // account deletion.
            tracks.forEach { track ->
                LocalTrackRow(track, onOpen = { onTrack(track) }, onDelete = { vm.deleteLocal(track) })
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        SecondaryButton("Показать все мои треки на карте", onMyMap, icon = Icons.Rounded.Map)

        Spacer(Modifier.height(20.dp))
        SectionHeader("Обновления", "Внутренние сборки Trail for All")
        Spacer(Modifier.height(6.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Text(vm.versionLine(), color = p.text, style = MaterialTheme.typography.titleMedium)
            Text(vm.buildLine(), color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(10.dp))
            // Copying update.info into a local val lets Kotlin smart-cast it to non-null inside
            // the branch. A property read through another object cannot be smart-cast.
            val info = update.info
            if (info != null) {
                Text("Доступна ${info.versionName} (${info.versionCode})", color = accent, style = MaterialTheme.typography.labelLarge)
                if (info.releaseNotes.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // Shows at most the first five release notes.
                    info.releaseNotes.take(5).forEach { note ->
                        Text("· $note", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // A non-null progress means a download is running and drives both the bar and the
                // percentage. The percentage is truncated by toInt. Example: 0.42 shows "42%" and
                // 0.999 shows "99%".
                update.progress?.let {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(
                        progress = { it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = accent,
                        trackColor = p.border
                    )
                    Text("Скачивание ${(it * 100).toInt()}%", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(9.dp))
                // The label checks progress first, then downloaded, then falls back to the size.
                // The click handler checks only downloaded: it installs once a file exists and
                // otherwise calls downloadUpdate.
                PrimaryButton(
                    if (update.progress != null) "Скачиваем…" else if (update.downloaded != null) "Установить" else "Скачать ${formatSize(info.size)}",
                    { if (update.downloaded != null) vm.installUpdate() else vm.downloadUpdate() },
                    icon = Icons.Rounded.Download,
                    loading = update.progress != null,
                    color = accent
                )
                // Calls vm.dismissUpdate. What happens to the offered version afterwards is
                // decided in the view model.
                TextButton(onClick = { vm.dismissUpdate() }) {
                    Text("Скрыть это обновление", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
                // update.error is shown only in this branch, so when no update info exists any
                // error is not displayed here.
                update.error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = p.danger, style = MaterialTheme.typography.labelSmall)
                }
            } else {
                // A lastChecked of zero or less is treated as "never checked". Any positive value
                // means a check ran and found nothing.
                Text(
                    if (update.lastChecked > 0) "Проверено · новых версий нет" else "Проверка ещё не выполнялась",
                    color = p.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.height(9.dp))
                // Only the label depends on checking. Every tap calls checkUpdates, whether or not
                // a check is already in progress.
                SecondaryButton(if (update.checking) "Проверяем…" else "Проверить обновления", { vm.checkUpdates() }, icon = Icons.Rounded.Refresh)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Обновление не прерывает активную GPS-запись: установка доступна после завершения трека.",
                color = p.textSecondary.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall
            )
        }

        Spacer(Modifier.height(20.dp))
        GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)) {
            // Only sets the flag. The dialog itself is composed after the column.
            MenuRow(Icons.Rounded.Email, "Связь с разработчиком", "Вопрос, баг, предложение", {
                developerContact = true
            })
            MenuRow(Icons.Rounded.Settings, "Настройки", "Тема и формат", onSettings)
            // The moderation entry is shown to admins only.
            if (user?.isAdmin == true) {
                MenuRow(Icons.Rounded.AdminPanelSettings, "Модерация", "Треки на проверке", onAdmin)
            }
            // user is a delegated property, so Kotlin does not smart-cast it after this null
            // check, and the inner test still needs ?.
            if (user != null) {
                // Administrators cannot delete their own account from here
                if (user?.isAdmin != true) {
                    MenuRow(Icons.Rounded.Delete, "Удалить аккаунт", "Удалить данные без возможности восстановления", { delete = true }, danger = true)
                }
                // Logout calls the view model directly without a confirmation dialog.
                MenuRow(Icons.Rounded.Logout, "Выйти", "Завершить сеанс", { vm.logout() }, danger = true)
            } else {
                MenuRow(Icons.Rounded.Login, "Войти", "Аккаунт сообщества", onAuth)
            }
        }
        Spacer(Modifier.height(14.dp))
        InfoBanner(
            "Trail for All 3.3.0-internal — нативное приложение на Kotlin и Jetpack Compose. Без WebView внутри APK.",
            Icons.Rounded.SystemUpdate,
            p.success
        )
    }
    // The dismiss lambda clears the flag, which removes the dialog on the next recomposition.
    if (developerContact) {
        DeveloperContactDialog(vm) { developerContact = false }
    }
    if (delete) {
        ConfirmDialog(
            "Удалить аккаунт?",
            "Будут удалены аккаунт, ваши треки, события, SOS и сообщения. Действие необратимо.",
            "Удалить навсегда",
            {
                // The flag is cleared before the deletion call, so the dialog closes at once. The
                // completion callback is empty, so any change on screen after deletion has to come
                // from the collected state.
                delete = false
                vm.deleteAccount {}
            },
            { delete = false },
            true
        )
    }
}

/**
 * The whole card opens the track, while the trailing icon button deletes it. A tap on the button
 * is handled by the button, not by the card.
 */
@Composable
private fun LocalTrackRow(track: Track, onOpen: () -> Unit, onDelete: () -> Unit) {
    val p = TrailTheme.palette
    val accent = categoryAccent(track.category)
    GlassCard(Modifier.fillMaxWidth(), onClick = onOpen, contentPadding = PaddingValues(13.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // Uses the first character of the title, uppercased, as a monogram. An empty title
                // leaves the box blank.
                Text(track.title.take(1).uppercase(), color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                // Long titles are cut to one line using the default clipping overflow.
                Text(track.title, color = p.text, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The distance is passed to formatDistance in metres, as stored in
                    // track.stats.distM.
                    Text(formatDistance(track.stats.distM), color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(6.dp))
                    StatusBadge(track.status)
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Rounded.Delete, "Удалить", tint = p.textSecondary)
            }
        }
    }
}

/**
 * A danger row uses the palette danger colour for its icon, icon background and title. The
 * subtitle keeps the secondary colour in both cases.
 */
@Composable
private fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, danger: Boolean = false) {
    val p = TrailTheme.palette
    val tint = if (danger) p.danger else p.accent
    // clip comes before clickable so the ripple follows the rounded corners. padding comes after
    // clickable so the padded area is part of the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the title text next to the icon already
            // names the action.
            Icon(icon, null, Modifier.size(18.dp), tint)
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (danger) p.danger else p.text, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // The trailing chevron is decorative, with no content description and no click handler of
        // its own.
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), p.textSecondary)
    }
}
