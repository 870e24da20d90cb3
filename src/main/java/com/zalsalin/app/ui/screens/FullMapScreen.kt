/*
 * Shows the community's tracks in a full-screen dialog over a map, with filter chips, a sort
 * switch, a scrollable track list and an SOS detail popup. FullMapScreen keeps its filter state
 * (category, sort mode, nearby toggle, chosen SOS) in remembered Compose state. On each
 * recomposition it rebuilds the filtered, sorted list from the incoming tracks and sends that one
 * list both to the map as routes and to the bottom panel as rows. SOS requests and people whose
 * coordinates are exactly zero or not finite are dropped before they become pins. Tapping an SOS
 * pin stores the matching request, which opens the AlertDialog, while MapFilterChip and
 * FullMapTrackRow draw the chips and the list rows.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalsalin.app.data.MapPerson
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrackEngine
import com.zalsalin.app.data.TrackPoint
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.ui.components.MapPersonPin
import com.zalsalin.app.ui.components.MapRoute
import com.zalsalin.app.ui.components.MapSosPin
import com.zalsalin.app.ui.components.OsmMap
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import com.zalsalin.app.ui.theme.categoryIdentity
import com.zalsalin.app.ui.theme.categories

/**
 * All outward actions go through the callbacks, such as closing, opening or deleting a track,
 * toggling visibility and answering an SOS. When a nullable callback is absent, its control is not
 * shown: no "show me" chip without onToggleShowOnMap, and no help button without onHelpSos.
 */
@Composable
fun FullMapScreen(
    tracks: List<Track>,
    current: TrackPoint? = null,
    userId: Long? = null,
    isAdmin: Boolean = false,
    title: String = "Все треки сообщества",
    sos: List<SosRequest> = emptyList(),
    people: List<MapPerson> = emptyList(),
    showOnMap: Boolean = false,
    onToggleShowOnMap: (() -> Unit)? = null,
    onHelpSos: ((SosRequest) -> Unit)? = null,
    onDeleteTrack: (Track) -> Unit = {},
    onClose: () -> Unit,
    onOpenTrack: (Track) -> Unit,
) {
    val t = TrailTheme.palette
    // Null means no category filter, so every category passes and the "Все" chip shows as
    // selected.
    var category by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableIntStateOf(0) } // 0=свежие,1=просмотры,2=лайки
    // Has effect only while current is non-null, because the filter below ignores it otherwise and
    // the chip that toggles it is only added when a location exists.
    var onlyNearby by remember { mutableStateOf(false) }
    // While this is non-null the SOS AlertDialog at the end is shown; closing, dismissing or
    // choosing to help sets it back to null.
    var sosHelp by remember { mutableStateOf<SosRequest?>(null) }
    // The point-count filter runs first, so points.first() in the nearby filter always has an
    // element. Example: tracks with 1, 2 and 5 points leave two. With onlyNearby on, the distance
    // from current to each track's first point must be at most 50,000 m, so a track starting 49 km
    // away stays and one starting 51 km away is dropped.
    val list = tracks
        .filter { it.points.size > 1 }
        .filter { category == null || it.category == category }
        .filter { tr -> !onlyNearby || current == null || TrackEngine.haversineM(
            current.lat, current.lon, tr.points.first().lat, tr.points.first().lon
        ) <= 50_000.0 }
        .let {
            // Every mode sorts in descending order, and any sort value other than 1 or 2 falls
            // back to creation time, so the newest comes first.
            when (sort) {
                1 -> it.sortedByDescending { n -> n.views }
                2 -> it.sortedByDescending { n -> n.likes }
                else -> it.sortedByDescending { n -> n.created }
            }
        }
    // map routes are ordered by id, independent of the selected sort
    val routes = list
        .sortedBy { it.serverId?.toString() ?: it.localId }
        .map { tr -> MapRoute(tr.points, categoryAccent(tr.category), id = tr.serverId?.toString() ?: tr.localId) }
    // A request at exactly 0.0, 0.0 or with NaN or infinite coordinates gets no pin, but it stays
    // in the full sos list that the click lookup searches.
    val sosHere = sos.filter { !(it.lat == 0.0 && it.lon == 0.0) && it.lat.isFinite() && it.lon.isFinite() }
    val sosPins = sosHere.map { MapSosPin(it.id, it.lat, it.lon, it.text, it.owner) }
    // Uses the same coordinate rule as the SOS pins, so a person reported at 0.0, 0.0 is not
    // drawn.
    val peopleHere = people.filter { !(it.lat == 0.0 && it.lon == 0.0) && it.lat.isFinite() && it.lon.isFinite() }
    val peoplePins = peopleHere.map { MapPersonPin(it.id, it.name, it.lat, it.lon) }

    // usePlatformDefaultWidth = false lets the dialog fill the whole screen.
    // decorFitsSystemWindows = false lets content draw behind the system bars, which is why the
    // header and bottom panel add their own status and navigation bar padding.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(Modifier.fillMaxSize().background(t.background)) {
            // onSosClick looks the pin's id up in the unfiltered sos list; if nothing matches,
            // sosHelp becomes null and no dialog appears. When current is null, the fallback
            // coordinates come from the fixed numbers here.
            OsmMap(
                routes = routes,
                modifier = Modifier.fillMaxSize(),
                sosPins = sosPins,
                people = peoplePins,
                onSosClick = { pin -> sosHelp = sos.firstOrNull { it.id == pin.id } },
                current = current,
                followCurrent = true,
                interactive = true,
                controlsTopPadding = 205.dp,
                emptyLabel = if (list.isEmpty()) "В этом разделе пока нет маршрутов" else null,
                fallbackLat = current?.lat ?: 55.751244,
                fallbackLon = current?.lon ?: 37.618423
            )
            // A 34 dp dark band along the top edge, which lies under the status bar because the
            // dialog does not fit system windows.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .align(Alignment.TopCenter)
                    .background(Color.Black.copy(alpha = 0.45f))
            )
            // The Box children draw in order, so this 290 dp fade from 78% black to transparent
            // sits over the map and under the header column that comes later.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(290.dp)
                    .background(
                        Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.78f), Color.Transparent))
                    )
            )
            // A 390 dp fade at the bottom into the nearly opaque background, drawn beneath the
            // track panel declared after it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(390.dp)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, t.background.copy(alpha = 0.96f))))
            )
            // statusBarsPadding keeps the close button and chips below the status bar, since the
            // dialog draws edge to edge.
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 14.dp)
                    .padding(top = 6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.48f))
                    ) {
                        IconButton(onClick = onClose, modifier = Modifier.fillMaxSize()) {
                            Icon(Icons.Rounded.Close, null, tint = Color.White)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            title,
                            color = Color.White,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // The count is the filtered list's size, so it changes with the category,
                        // nearby and point-count filters, not with the raw tracks.
                        Text(
                            "${list.size} на карте · © OpenStreetMap",
                            color = Color.White.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Chip order is "Все", then the nearby chip (only with a known location), then the
                // visibility chip (only with a callback), then one chip per category.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    item {
                        MapFilterChip("Все", category == null, t.accent) { category = null }
                    }
                    if (current != null) item {
                        MapFilterChip("Рядом 50 км", onlyNearby, t.accent) { onlyNearby = !onlyNearby }
                    }
                    if (onToggleShowOnMap != null) item {
                        // This chip only calls the callback. Its label and highlight follow
                        // showOnMap as passed in, so they change only after the caller supplies a
                        // new value.
                        MapFilterChip(if (showOnMap) "Я на карте: вкл" else "Показать меня", showOnMap, t.accent) { onToggleShowOnMap() }
                    }
                    items(categories.map { it.code }) { cat ->
                        val accent = categoryAccent(cat)
                        // Tapping the category that is already selected clears it back to null, so
                        // the chip works as a toggle.
                        MapFilterChip(categoryIdentity(cat).fullTitle, category == cat, accent) { category = if (category == cat) null else cat }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The segment index is stored directly as sort, so the order "Свежие",
                // "Просмотры", "Лайки" must match 0, 1 and 2 in the sort and label when blocks.
                Segmented(listOf("Свежие", "Просмотры", "Лайки"), sort, { sort = it })
            }
            // The panel is capped at 330 dp, and the list scrolls inside it. clip comes before
            // background so the surface color gets the 24 dp rounded corners.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .heightIn(max = 330.dp)
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(t.surface.copy(alpha = 0.97f))
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mirrors the sort value, with anything other than 1 or 2 labelled as fresh
                    // routes, like the sort fallback.
                    Text(
                        when (sort) {
                            1 -> "По просмотрам"
                            2 -> "По лайкам"
                            else -> "Свежие маршруты"
                        },
                        color = t.textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Нажмите на трек",
                        color = t.textSecondary.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // This empty text pairs with the map's own emptyLabel; both depend on the filtered
                // list, not on the raw tracks.
                if (list.isEmpty()) {
                    Text(
                        "Нет маршрутов в этом разделе. Выберите «Все» или другой раздел.",
                        Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
                        color = t.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    LazyColumn(contentPadding = PaddingValues(bottom = 8.dp)) {
                        // Lazy list keys must be unique, so a track's serverId string must not
                        // equal another track's localId, or two rows would share a key.
                        items(list, key = { it.serverId?.toString() ?: it.localId }) { tr ->
                            FullMapTrackRow(
                                track = tr,
                                canDelete = tr.serverId != null && (isAdmin || (userId != null && tr.ownerId == userId)),
                                onOpen = { onOpenTrack(tr) },
                                onDelete = { onDeleteTrack(tr) }
                            )
                        }
                    }
                }
            }
        }
    }
    // Declared outside the full-screen Dialog, so it opens as its own window whenever sosHelp is
    // set. The "Могу помочь" button exists only when onHelpSos is given; it calls onHelpSos and
    // then clears sosHelp.
    sosHelp?.let { req ->
        AlertDialog(
            onDismissRequest = { sosHelp = null },
            icon = { Icon(Icons.Rounded.Warning, null, tint = t.danger) },
            title = { Text("SOS на маршруте", color = t.danger, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // A blank request text is replaced by a generic help message, and a blank
                    // owner by "Участник" on the next line.
                    Text(req.text.ifBlank { "Нужна помощь на маршруте" }, color = t.text, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("Автор: ${req.owner.ifBlank { "Участник" }}", color = t.textSecondary, style = MaterialTheme.typography.labelSmall)
                    // Hidden only when both coordinates are exactly zero. Otherwise each is
                    // printed with five decimals, so 12.3456789 shows as 12.34568.
                    if (req.lat != 0.0 || req.lon != 0.0) Text("Координаты: " + String.format("%.5f, %.5f", req.lat, req.lon), color = t.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            },
            confirmButton = {
                if (onHelpSos != null) TextButton(onClick = { onHelpSos(req); sosHelp = null }) { Text("Могу помочь", color = t.danger, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { sosHelp = null }) { Text("Закрыть", color = t.textSecondary) } },
            containerColor = t.surface
        )
    }
}

/**
 * A selected chip uses the given accent with bold black text; an unselected one uses translucent
 * black with white text. clickable comes after clip, so the ripple stays inside the pill, and
 * before padding, so the padded area is also tappable.
 */
@Composable
internal fun MapFilterChip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    val t = TrailTheme.palette
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent else Color.Black.copy(alpha = 0.48f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(
            label,
            color = if (selected) Color.Black else Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * The whole row opens the track, while the delete IconButton handles its own clicks and appears
 * only when canDelete is true.
 */
@Composable
internal fun FullMapTrackRow(track: Track, canDelete: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    val t = TrailTheme.palette
    val accent = categoryAccent(track.category)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            // A solid accent dot centred on a 38 dp circle of the same accent at 16% alpha,
            // marking the track's category.
            Box(Modifier.size(10.dp).clip(CircleShape).background(accent))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = t.text, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Limited to one line, joining the category's full title and the track's formatted
            // distance.
            Text(
                categoryIdentity(track.category).fullTitle + " · " + formatDistance(track.stats.distM),
                color = t.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
        // The view and like counts are shown as plain integers, with no shortening for large
        // numbers.
        Icon(Icons.Rounded.Visibility, null, Modifier.size(14.dp), tint = t.textSecondary)
        Spacer(Modifier.width(3.dp))
        Text(track.views.toString(), color = t.textSecondary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Rounded.Star, null, Modifier.size(12.dp), tint = t.warning)
        Spacer(Modifier.width(2.dp))
        Text(track.likes.toString(), color = t.textSecondary, style = MaterialTheme.typography.labelSmall)
        if (canDelete) {
            IconButton(onClick = onDelete) {
                Icon(Icons.Rounded.Delete, "Удалить трек", Modifier.size(17.dp), tint = t.danger)
            }
        }
    }
}
