/*
 * Builds the scrollable home screen from the app's shared view model. It collects the view model's
 * state flows with lifecycle awareness and derives the hero statistics and achievements from the
 * user's owned tracks and rides. It then lays out, top to bottom: a greeting, optional update and
 * recording banners, a map hero card, quick actions, the public feed, the user's own tracks, a
 * category grid and an achievements preview. The screen does not navigate itself: every tap is
 * passed to one of the callback lambdas. Choosing a category also asks the view model to reload
 * the feed for that category before the callback runs.
 */
package com.zalsalin.app.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalsalin.app.data.Achievements
import com.zalsalin.app.data.Track
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.AchievementRow
import com.zalsalin.app.ui.components.Avatar
import com.zalsalin.app.ui.components.CategoryGridItem
import com.zalsalin.app.ui.components.CategoryPill
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.LiveRecordingBanner
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.RouteCard
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.SectionHeader
import com.zalsalin.app.ui.components.UpdateBanner
import com.zalsalin.app.ui.components.OsmTrackMap
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categories
import com.zalsalin.app.ui.theme.categoryAccent
import com.zalsalin.app.ui.theme.categoryIdentity

@Composable
fun HomeScreen(
    vm: AppViewModel,
    onRecord: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenMapCategory: (String) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenTrack: (Track) -> Unit,
    onOpenMyMap: () -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Palette from the current trail theme, used for the text colours that sit on the normal
    // background rather than on the dark hero overlay.
    val p = TrailTheme.palette
    // Each flow is collected only while the lifecycle is at least STARTED, and any new value
    // recomposes the screen.
    val user by vm.user.collectAsStateWithLifecycle()
    val localTracks by vm.localTracks.collectAsStateWithLifecycle()
    val publicTracks by vm.publicTracks.collectAsStateWithLifecycle()
    val rides by vm.rides.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val update by vm.update.collectAsStateWithLifecycle()
    val feedCat by vm.feedCategory.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs once each time HomeScreen enters composition. The emptiness
    // check reads publicTracks as it is at that moment, so a feed that is already loaded is not
    // fetched again, while rides are always reloaded.
    LaunchedEffect(Unit) {
        if (publicTracks.isEmpty()) vm.refreshFeed()
        vm.loadRides()
    }

    val catAccent = categoryAccent(feedCat)   // меняет подсветку под категорию
    // Recomputed on every recomposition. The same owned list feeds the summary, the achievements
    // and the hero track, so all three always agree.
    val owned = vm.ownedTracks()
    // Counts the rides whose member list contains the user's id. For example, 3 rides with the
    // user in 2 of them gives 2. With no user it gives 0.
    val userRideCount = user?.let { u -> rides.count { it.members.contains(u.id) } } ?: 0
    // When there is no user, 0L is passed as the id to both Achievements calls.
    val summary = Achievements.summary(owned, userRideCount, user?.id ?: 0L)
    val achievements = Achievements.compute(owned, userRideCount, user?.id ?: 0L)
    // Picks the first owned track with at least two points, so the map has a line to draw.
    // Otherwise it builds a placeholder track from only an id, a title and the current feed
    // category.
    val heroTrack = owned.firstOrNull { it.points.size > 1 } ?: Track(
        localId = "hero", title = "Ваш след",
        category = feedCat,
    )

    // Horizontal LazyRows are allowed inside this vertical scroll because their axis differs; a
    // vertical lazy list here would get unbounded height. The 108 dp bottom padding keeps the last
    // content clear of the screen's bottom edge.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 8.dp, bottom = 108.dp),
    ) {
        // Greeting
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("TRAIL FOR ALL", style = MaterialTheme.typography.labelSmall, color = catAccent, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.4.sp)
                // substringBefore keeps only the first word, so "Анна Иванова" shows as "Анна",
                // and a name without spaces is shown whole. A null user falls back to "райдер".
                Text("Привет, ${user?.name?.substringBefore(" ") ?: "райдер"}", style = MaterialTheme.typography.headlineMedium, color = p.text)
            }
            Avatar(user?.name ?: "Гость", 46.dp)
        }
        Spacer(Modifier.height(2.dp))
        Text("Сегодня хороший день, чтобы оставить след.", style = MaterialTheme.typography.bodySmall, color = p.textSecondary)
        Spacer(Modifier.height(16.dp))

        // Update banner
        update.info?.let {
            // Hides the banner when this version code equals the dismissed code in the store. A
            // later update with a different code shows the banner again.
            if (it.versionCode != vm.store.updateDismissedCode) {
                UpdateBanner(it, onOpenUpdate)
                Spacer(Modifier.height(10.dp))
            }
        }

        // Live recording
        if (recording.active) {
            // While a recording is active, both this banner and the primary button below lead back
            // to it through onRecord.
            LiveRecordingBanner(recording, onRecord)
            Spacer(Modifier.height(10.dp))
        }

        // Hero «Ваш след» — карта трека под тёмным слоем
        GlassCard(Modifier.fillMaxWidth(), accent = catAccent, onClick = onOpenMyMap, contentPadding = PaddingValues(0.dp)) {
            Box(Modifier.fillMaxWidth().height(208.dp), contentAlignment = Alignment.TopStart) {
                // The map is a non-interactive preview without controls, so taps reach the
                // GlassCard's onClick and open the user's map.
                OsmTrackMap(
                    points = heroTrack.points, modifier = Modifier.fillMaxSize(), accent = catAccent,
                    interactive = false, showControls = false,
                    followCurrent = false,
                )
                // The layers are drawn in order: map, a flat 32% black veil, then a gradient that
                // is darkest at the bottom (0.55 at the top, 0.32 at 42%, 0.98 at the bottom).
                // This keeps the white text and stats readable over any map tiles.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.32f)))
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.55f), 0.42f to Color.Black.copy(alpha = 0.32f), 1f to Color.Black.copy(alpha = 0.98f))))
                // The pill shows the selected feed category, even when the hero map comes from an
                // owned track of another category.
                Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    CategoryPill(categoryIdentity(feedCat), onDark = true)
                    Column(horizontalAlignment = Alignment.End) {
                        Box(Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 10.dp, vertical = 6.dp)) {
                            Text("ТВОЙ СТИЛЬ", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.85f), letterSpacing = 1.2.sp)
                        }
                        // Атрибуция OpenStreetMap
                        Text(
                            "© OpenStreetMap",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White.copy(alpha = 0.9f),
                            modifier = Modifier.padding(top = 3.dp)
                                .clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.48f))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
                // Pinned to the bottom-left corner of the 208 dp box, where the gradient is
                // darkest.
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text("Ваш след", style = MaterialTheme.typography.displaySmall, color = Color.White)
                    Spacer(Modifier.height(2.dp))
                    Text("Личная статистика по записанным трекам", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.7f))
                    Spacer(Modifier.height(10.dp))
                    Row {
                        // "%.0f" rounds to whole kilometres, so 12.6 is shown as "13".
                        HeroStat("%.0f".format(summary.km), "км")
                        Spacer(Modifier.width(18.dp))
                        HeroStat("${summary.routes}", "маршрутов")
                        Spacer(Modifier.width(18.dp))
                        HeroStat("${summary.marks}", "отметок")
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Все мои треки на карте →", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = Color.White.copy(alpha = 0.82f))
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Quick actions
        PrimaryButton(
            if (recording.active) "Открыть запись" else "Записать маршрут", onRecord,
            icon = Icons.Rounded.PlayArrow, color = catAccent,
        )
        Spacer(Modifier.height(8.dp))
        SecondaryButton("Карта сообщества", onOpenMap, icon = Icons.Rounded.Map)
        Spacer(Modifier.height(22.dp))

        // Public feed
        SectionHeader("Рядом и в тренде", "Реальные треки сообщества", "Вся карта", onOpenMap)
        Spacer(Modifier.height(10.dp))
        // The empty state is shown whenever the feed list is empty, including while the refresh
        // started above is still in progress.
        if (publicTracks.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(catAccent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Explore, null, Modifier.size(21.dp), tint = catAccent)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Пока пусто", style = MaterialTheme.typography.titleSmall, color = p.text)
                        Text("Откройте карту или опубликуй первый трек.", style = MaterialTheme.typography.labelSmall, color = p.textSecondary)
                    }
                }
            }
        } else LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are created by index without keys, so a card's identity is its position in the
            // list.
            items(publicTracks.size) { i ->
                val t = publicTracks[i]
                RouteCard(t, { onOpenTrack(t) }, Modifier.width(292.dp))
            }
        }
        Spacer(Modifier.height(22.dp))

        // My tracks
        SectionHeader(
            "Ваши маршруты",
            if (localTracks.isEmpty()) "Здесь появятся записанные треки" else "${localTracks.size} в локальной библиотеке",
            "Все", onOpenProfile,
        )
        Spacer(Modifier.height(10.dp))
        if (localTracks.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Route, null, Modifier.size(24.dp), tint = catAccent)
                    Spacer(Modifier.width(12.dp))
                    Text("Нажмите «Записать маршрут» — первая точка станет началом истории.", style = MaterialTheme.typography.bodySmall, color = p.textSecondary)
                }
            }
        } else LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // не больше шести последних треков
            items(localTracks.size.coerceAtMost(6)) { i ->
                val t = localTracks[i]
                RouteCard(t, { onOpenTrack(t) }, Modifier.width(292.dp), true)
            }
        }
        Spacer(Modifier.height(22.dp))

        // Categories
        SectionHeader("Выберите стиль", "Шесть форматов — одна история", "Настройки", onOpenSettings)
        Spacer(Modifier.height(10.dp))
        // chunked(2) splits the categories into rows of two, so five categories give rows of 2, 2
        // and 1. The single-item row is padded by the spacer below.
        categories.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { c ->
                    Box(Modifier.weight(1f)) {
                        // A tile is marked selected when its code equals the current feed
                        // category.
                        CategoryGridItem(c, c.code == feedCat, {
                            // The feed is refreshed for the chosen category before the map
                            // callback runs, so both start from the same code.
                            vm.refreshFeed(c.code)
                            onOpenMapCategory(c.code)
                        })
                    }
                }
                // выравнивает последнюю неполную строку
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(12.dp))

        // Achievements
        SectionHeader("Достижения", "${summary.achievementsUnlocked} из ${summary.achievementsTotal} открыто", "Профиль", onOpenProfile)
        Spacer(Modifier.height(4.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                // sortedBy puts false before true, so unlocked achievements come first. The sort
                // is stable, so each group keeps its original order, and only the first three are
                // shown.
                achievements.sortedBy { !it.unlocked }.take(3).forEach { AchievementRow(it) }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.EmojiEvents, null, Modifier.size(13.dp), tint = p.textSecondary)
            Spacer(Modifier.width(5.dp))
            Text(
                "Награды только за исследование, километры и помощь — не за скорость.",
                style = MaterialTheme.typography.labelSmall,
                color = p.textSecondary.copy(alpha = 0.8f),
            )
        }
    }
}

@Composable
private fun HeroStat(value: String, label: String) {
    Column {
        Text(value, style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.ExtraBold)
        Text(label, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.62f))
    }
}
