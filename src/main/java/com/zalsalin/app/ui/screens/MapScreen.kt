/*
 * Builds the community map screen: it collects the view model's flows into state, turns tracks,
 * SOS requests and people into map routes and pins, and shows a search field, a category row, a
 * non-interactive map preview card and a list of public tracks. Typed queries, the feed/top tab
 * and the category are keys of one effect that refreshes the feed, while a second effect polls SOS
 * requests and people every 20 seconds. Tapping the fullscreen button sets a local flag that
 * composes the full map with the same data and close or open callbacks that clear that flag.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.zalsalin.app.data.Track
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.CategorySelectorRow
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoChip
import com.zalsalin.app.ui.components.MapPersonPin
import com.zalsalin.app.ui.components.MapRoute
import com.zalsalin.app.ui.components.MapSosPin
import com.zalsalin.app.ui.components.OsmMap
import com.zalsalin.app.ui.components.RouteCard
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import kotlinx.coroutines.delay

/**
 * Holds three pieces of local UI state (query, tab, fullscreen flag) that survive recomposition
 * but not leaving the screen; everything else is read from the view model, so a new emission on
 * any collected flow recomposes the whole screen.
 */
@Composable
fun MapScreen(vm: AppViewModel, onOpenTrack: (Track) -> Unit, onOpenMyMap: () -> Unit) {
    val palette = TrailTheme.palette
    val publicTracks by vm.publicTracks.collectAsStateWithLifecycle()
    val mapTracks by vm.mapTracks.collectAsStateWithLifecycle()
    val mapAllTracks by vm.mapAllTracks.collectAsStateWithLifecycle()
    val localTracks by vm.localTracks.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    val feedCategory by vm.feedCategory.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val sosList by vm.sosList.collectAsStateWithLifecycle()
    val mapPeople by vm.mapPeople.collectAsStateWithLifecycle()
    val showOnMap by vm.showOnMap.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var topTab by remember { mutableIntStateOf(0) }
    var showFullMap by remember { mutableStateOf(false) }

    // Debounce typed searches; a cleared query refreshes at once.
    LaunchedEffect(query, topTab, feedCategory) {
        // Every change of a key cancels the running effect and starts a new one, which makes the
        // delay a debounce: typing "a", "ab", "abc" within 380 ms each cancels the first two
        // waits, so only "abc" reaches refreshFeed. A blank query, or a switch of tab or category
        // with a blank query, refreshes with no wait.
        delay(if (query.isBlank()) 0 else 380)
        // The third argument is true only on tab index 1, the second segment of the switch below.
        vm.refreshFeed(feedCategory, query, topTab == 1)
    }

    // Poll SOS requests and riders on the map while the screen is shown.
    LaunchedEffect(user?.id) {
        // The loop runs at once on entry and then every 20 seconds; it ends only when the effect
        // is cancelled, which happens when the screen leaves composition or when the user id
        // changes and the loop restarts from a fresh load.
        while (true) {
            vm.loadMapSos()
            vm.loadMapPeople()
            delay(20_000)
        }
    }

    // When the map track list is empty the preview falls back to the public feed, so the card and
    // its counter still show something before map tracks arrive.
    val mapTracksForPreview = mapTracks.ifEmpty { publicTracks }
    // Only tracks with at least two points can be drawn as a line; with tracks of 0, 1 and 3
    // points this is true and just the 3-point track becomes a route.
    val hasRealTracks = mapTracksForPreview.any { it.points.size > 1 }
    // Prefers the newest point of the active recording; if it has none, takes the last point of
    // the first local track that has any points, skipping empty ones, and is null when none do.
    val liveMapPoint = recording.points.lastOrNull() ?: localTracks.firstNotNullOfOrNull { it.points.lastOrNull() }
    // A pin is dropped when both coordinates are exactly 0.0 or either is NaN or infinite: 0.0,
    // 0.0 is removed, while 0.0, 37.6 is kept because only one coordinate is zero.
    val mapSosPins = sosList
        .filter { (it.lat != 0.0 || it.lon != 0.0) && it.lat.isFinite() && it.lon.isFinite() }
        .map { sos -> MapSosPin(sos.id, sos.lat, sos.lon, sos.text, sos.owner) }
    // Same coordinate filter as the SOS pins, applied to people.
    val mapPersonPins = mapPeople
        .filter { (it.lat != 0.0 || it.lon != 0.0) && it.lat.isFinite() && it.lon.isFinite() }
        .map { person -> MapPersonPin(person.id, person.name, person.lat, person.lon) }

    // The whole screen scrolls as one column, so the track list below is composed in full rather
    // than lazily.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(top = 8.dp, bottom = 108.dp),
    ) {
        Text(text = "TRAIL FOR ALL", color = palette.accent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
        Text(text = "Карта сообщества", color = palette.text, style = MaterialTheme.typography.headlineMedium)
        Text(text = "Маршруты, которые уже проехали другие", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onOpenMyMap, contentPadding = PaddingValues(0.dp)) { Text(text = "Мои треки на карте →", color = palette.accent) }
        Spacer(Modifier.height(6.dp))
        TrailTextField(
            query,
            { query = it },
            label = "Поиск маршрута",
            placeholder = "Название или описание",
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Rounded.Close, "Очистить", tint = palette.textSecondary)
                    }
                } else {
                    Icon(Icons.Rounded.Search, null, tint = palette.textSecondary)
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        // The selector passes only the category, without the current query or tab.
        CategorySelectorRow(feedCategory) { vm.refreshFeed(it) }
        Spacer(Modifier.height(12.dp))

        GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
            Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
                // Routes are rebuilt on each recomposition from the preview list, keeping only
                // drawable tracks and colouring each by its category.
                val mapRoutes = mapTracksForPreview
                    .filter { it.points.size > 1 }
                    .map { track ->
                        MapRoute(
                            points = track.points,
                            color = categoryAccent(track.category),
                            id = track.localId,
                        )
                    }
                // The preview is fixed: no gestures, controls or built-in attribution, with the
                // attribution drawn as text in the header instead; autoFit frames the routes.
                OsmMap(
                    routes = mapRoutes,
                    modifier = Modifier.fillMaxSize(),
                    sosPins = mapSosPins,
                    people = mapPersonPins,
                    autoFit = true,
                    interactive = false,
                    showControls = false,
                    showAttribution = false,
                )
                // A flat dim layer and then a gradient that is darkest at the top and bottom
                // edges, where the header row and the caption sit over the map.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.30f)))
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Black.copy(alpha = 0.86f),
                                0.32f to Color.Black.copy(alpha = 0.34f),
                                0.62f to Color.Black.copy(alpha = 0.30f),
                                1f to Color.Black.copy(alpha = 0.97f),
                            )
                        )
                )
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(text = "ЖИВАЯ КАРТА", color = Color.White.copy(alpha = 0.65f), letterSpacing = 1.4.sp, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.height(3.dp))
                        // Counts every preview track, including those without geometry, so with 5
                        // tracks of which 2 have points the card reads 5 while only 2 routes are
                        // drawn.
                        Text(text = "${mapTracksForPreview.size} на карте", color = Color.White, style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(2.dp))
                        Text(text = "© OpenStreetMap contributors", color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.labelSmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.40f))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The status dot and label follow hasRealTracks: success colour
                                // with the GPS label when any route is drawable, warning colour
                                // with the preview label otherwise.
                                Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(if (hasRealTracks) palette.success else palette.warning))
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = if (hasRealTracks) "GPS-геометрия" else "Превью",
                                    color = Color.White.copy(alpha = 0.90f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.55f))
                                .clickable {
                                    // Opens the fullscreen map and asks for map tracks in the same
                                    // tap; until mapAllTracks has items the full map shows the
                                    // preview list.
                                    showFullMap = true
                                    vm.loadMapTracks()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Rounded.Fullscreen,
                                "Открыть карту на весь экран",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                        .padding(14.dp)
                ) {
                    // Both caption lines switch on hasRealTracks, the second telling the user to
                    // open a card or to open a community track so its geometry loads.
                    Text(
                        text = if (hasRealTracks) "Реальные точки треков сообщества" else "Схематичный слой: треки без геометрии",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = if (hasRealTracks) {
                            "Нажмите на карточку ниже, чтобы открыть трек и профиль сложности."
                        } else {
                            "Откройте трек сообщества — геометрия подтянется с сервера."
                        },
                        color = Color.White.copy(alpha = 0.62f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Changing the segment updates topTab, which restarts the refresh effect with the new tab.
        Segmented(listOf("Лента", "Топ"), topTab) { topTab = it }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (topTab == 0) "Свежие маршруты" else "Популярные маршруты",
                color = palette.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.weight(1f))
            // The chip shows the loading text while loading and otherwise the number of public
            // tracks.
            InfoChip(if (loading) "Загрузка…" else publicTracks.size.toString(), Icons.Rounded.GpsFixed, color = palette.textSecondary)
        }
        Spacer(Modifier.height(10.dp))
        // The empty message appears only once loading has finished; while loading with an empty
        // list the else branch runs and draws no cards.
        if (publicTracks.isEmpty() && !loading) {
            GlassCard(Modifier.fillMaxWidth()) { Text(text = "Пока нет опубликованных маршрутов.", color = palette.textSecondary) }
        } else {
            publicTracks.forEach { track ->
                RouteCard(track, onClick = { onOpenTrack(track) }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Точки на карте есть у треков сообщества. Откройте маршрут, чтобы увидеть его на карте.",
            color = palette.textSecondary.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // The full map is composed after the column, in whatever layout hosts this screen, and shares
    // its lists and SOS and people data.
    if (showFullMap) {
        // Admin rights are false when there is no user; the show-on-map toggle sends the negation
        // of the value read in this composition, and opening a track clears the fullscreen flag
        // before calling the caller's callback.
        FullMapScreen(
            tracks = mapAllTracks.ifEmpty { mapTracksForPreview },
            current = liveMapPoint,
            userId = user?.id,
            isAdmin = user?.isAdmin == true,
            sos = sosList,
            people = mapPeople,
            showOnMap = showOnMap,
            onToggleShowOnMap = { vm.setShowOnMap(!showOnMap) },
            onHelpSos = vm::helpSos,
            onDeleteTrack = vm::deleteLocal,
            onClose = { showFullMap = false },
            onOpenTrack = {
                showFullMap = false
                onOpenTrack(it)
            },
        )
    }
}
