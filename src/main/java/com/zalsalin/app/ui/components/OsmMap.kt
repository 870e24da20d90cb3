/*
 * Draws an OpenStreetMap raster map in Compose: tile images at the bottom, then route lines,
 * markers and the current position on a Canvas, then people pins, SOS chips and controls as
 * composables on top. A single camera state (centre latitude, longitude and fractional zoom)
 * drives everything. Auto-fit, follow-the-current-position, one-finger panning and the zoom
 * buttons all write to that camera. visibleTiles turns the camera into tile keys, a loader fills
 * the tiles map, and drawMapOverlay repeats the same grid maths to place each bitmap. The Web
 * Mercator helpers convert between degrees and world pixels, and screenOffsetFor uses them to
 * place both drawn shapes and pin composables.
 */
package com.zalsalin.app.ui.components

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsalin.app.data.TrackPoint
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailPalette
import com.zalsalin.app.ui.theme.TrailTheme
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

/**
 * MAX_ZOOM and MIN_ZOOM clamp the zoom buttons and bound the tile level; MIN_ZOOM also sets where
 * the fitCamera search stops. TILE_PX is the tile edge in world pixels, and every projection
 * helper scales by it.
 */
private const val MAX_ZOOM = 19f
private const val MIN_ZOOM = 2.5f
private const val TILE_PX = 256.0

@Composable
private fun rememberTileLoader(): OsmTileLoader {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recompositions reuse the loader that
    // SharedTileLoader.get returns instead of asking for a new one.
    return remember(context) { SharedTileLoader.get(context) }
}

/**
 * Returns the current connectivity as Compose state. The value is read once synchronously, so the
 * first frame already has an answer, and later it is updated from a default-network callback.
 */
@Composable
fun rememberNetworkOnline(): Boolean {
    val context = LocalContext.current.applicationContext

    // Online means an active network that has internet access and has been validated.
    fun current(context: Context): Boolean {
        // A missing ConnectivityManager counts as online, so tiles are still requested. No active
        // network, or no capabilities for it, counts as offline.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    var online by remember { mutableStateOf(current(context)) }
    DisposableEffect(context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Each callback re-runs current instead of trusting its network argument. For example,
        // onLost for one network still yields true if another validated default network is active.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                online = current(context)
            }

            override fun onLost(network: Network) {
                online = current(context)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                online = current(context)
            }
        }
        // Registration errors are swallowed, and online then keeps its initial value.
        // Unregistering is wrapped the same way for the dispose path.
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
        onDispose {
            runCatching { manager?.unregisterNetworkCallback(callback) }
        }
    }
    return online
}

/**
 * Map composable. Parameters are only read. The camera, loaded tiles, view size and follow flag
 * are local remembered state, so the parent never sees pans or zooms.
 */
@Composable
fun OsmMap(
    routes: List<MapRoute>,
    modifier: Modifier = Modifier,
    markers: List<TrackPoint> = emptyList(),
    sosPins: List<MapSosPin> = emptyList(),
    people: List<MapPersonPin> = emptyList(),
    onSosClick: ((MapSosPin) -> Unit)? = null,
    current: TrackPoint? = null,
    followCurrent: Boolean = false,
    autoFit: Boolean = true,
    interactive: Boolean = true,
    showControls: Boolean = true,
    showAttribution: Boolean = true,
    showOfflineHint: Boolean = true,
    showEndpointLabels: Boolean = true,
    controlsTopPadding: Dp = 8.dp,
    emptyLabel: String? = null,
    fallbackLat: Double = 55.751244,
    fallbackLon: Double = 37.618423
) {
    val palette = TrailTheme.palette
    val loader = rememberTileLoader()
    val online = rememberNetworkOnline()
    val uriHandler = LocalUriHandler.current
    val density = LocalDensity.current
    // Pixel padding that fitCamera keeps free on every side of the fitted bounds.
    val paddingPx = with(density) { 30.dp.toPx() }
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    // Starts at the fallback coordinates at zoom 13 until the view is measured and auto-fit or
    // follow replaces it.
    var camera by remember { mutableStateOf(MapCamera(fallbackLat, fallbackLon, 13f)) }
    // Keyed by TileKey.toString(). drawMapOverlay looks bitmaps up with the same string, so both
    // sides must build keys the same way.
    var tiles by remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    // Local copy of followCurrent: a manual pan clears it, and the GPS button sets it.
    var followMap by remember { mutableStateOf(followCurrent) }
    // Compact fingerprint of each route (id, point count and both endpoints). allPoints and the
    // auto-fit effect are keyed on this string rather than on the lists themselves.
    val routeKey = routes.joinToString("|") {
        "${it.id}:${it.points.size}:${it.points.firstOrNull()?.lat}:${it.points.firstOrNull()?.lon}:${it.points.lastOrNull()?.lat}:${it.points.lastOrNull()?.lon}"
    }
    val pinKey = sosPins.joinToString("|") { "${it.id}:${it.lat}:${it.lon}" } +
        people.joinToString("|") { "${it.id}:${it.lat}:${it.lon}" }
    // Pins are wrapped as TrackPoints so they count toward the fitted bounds. Markers and the
    // current position are not included.
    val allPoints = remember(routeKey, pinKey) {
        routes.flatMap { it.points }
            .plus(sosPins.map { TrackPoint(it.lat, it.lon, 0L) })
            .plus(people.map { TrackPoint(it.lat, it.lon, 0L) })
    }
    val plottable = allPoints.filter {
        // Only finite coordinates pass. A point at exactly 0,0 is also dropped.
        it.lat.isFinite() && it.lon.isFinite() && (it.lat != 0.0 || it.lon != 0.0)
    }

    // Re-syncs only when the parent changes followCurrent. A pan in between stays in effect until
    // then.
    LaunchedEffect(followCurrent) { followMap = followCurrent }
    // Waits for a measured size, then fits again whenever size, routes, pins or autoFit change.
    // This overwrites any pan or zoom the user made.
    LaunchedEffect(mapSize, routeKey, pinKey, autoFit, paddingPx) {
        if (mapSize == IntSize.Zero) return@LaunchedEffect
        if (autoFit) camera = fitCamera(plottable, mapSize.width, mapSize.height, paddingPx, fallbackLat, fallbackLon)
    }
    // While following, each new position recentres the camera and raises the zoom to at least
    // 15.5, keeping a closer zoom if one is already set.
    LaunchedEffect(current?.lat, current?.lon, followMap, mapSize) {
        val point = current ?: return@LaunchedEffect
        if (followMap && mapSize != IntSize.Zero) {
            camera = camera.copy(lat = point.lat, lon = point.lon, zoom = maxOf(camera.zoom, 15.5f))
        }
    }

    // Recomputed on every camera change, including each pan frame. A changed list relaunches the
    // loading effect below.
    val visibleTiles = remember(camera, mapSize) { visibleTiles(camera, mapSize) }
    // When the keys change, LaunchedEffect cancels the previous run and its child loads. The
    // online key makes every visible tile request again after reconnecting.
    LaunchedEffect(visibleTiles, online) {
        // Bitmaps of tiles that left the view are let go; the disk cache still holds them.
        tiles = tiles.filterKeys { k -> visibleTiles.any { it.toString() == k } }
        visibleTiles.forEach { key ->
            launch {
                val image = loader.load(key, online)?.asImageBitmap() ?: return@launch
                // This runs on the effect's dispatcher after load resumes, so concurrent loads do
                // not lose each other's entries.
                tiles = tiles + (key.toString() to image)
            }
        }
    }

    Box(modifier = modifier.clipToBounds()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { mapSize = it }
                .pointerInput(interactive) {
                    if (!interactive) return@pointerInput
                    awaitEachGesture {
                        var previous: Offset? = null
                        do {
                            val event = awaitPointerEvent()
                            // Only frames with exactly one pressed pointer pan. Frames with two or
                            // more fingers clear previous and move nothing, so there is no pinch
                            // zoom.
                            val pressed = event.changes.count { it.pressed }
                            if (pressed == 1) {
                                val pointer = event.changes.first { it.pressed }
                                val position = pointer.position
                                // The first frame of a gesture, or the first after a multi-touch
                                // frame, has no previous position, so its delta is zero.
                                val before = previous ?: position
                                val delta = position - before
                                if (delta != Offset.Zero) {
                                    // The pan works in world pixels at the current zoom, and the
                                    // centre moves opposite to the finger. Example: dragging 10 px
                                    // right lowers the centre's world X by 10, so the longitude
                                    // moves west and the map content follows the finger.
                                    camera = camera.copy(
                                        lon = worldXToLon(lonToWorldX(camera.lon, camera.zoom) - delta.x, camera.zoom),
                                        lat = worldYToLat(latToWorldY(camera.lat, camera.zoom) - delta.y, camera.zoom)
                                    )
                                    // A manual pan stops following until the GPS button is pressed
                                    // or the parent changes followCurrent.
                                    followMap = false
                                    // Consumed only when the map actually moved, so a stationary
                                    // press is left for other handlers.
                                    pointer.consume()
                                }
                                previous = position
                            } else previous = null
                        } while (event.changes.any { it.pressed })
                    }
                }
        ) {
            // Reads camera and tiles, so the canvas redraws whenever either changes.
            drawMapOverlay(
                palette = palette,
                routes = routes,
                markers = markers,
                current = current,
                mapSize = mapSize,
                camera = camera,
                tiles = tiles,
                showEndpointLabels = showEndpointLabels
            )
        }
        // People pins are composed before SOS chips, so chips overlap them.
        people.forEach { pin ->
            if (!pin.lat.isFinite() || !pin.lon.isFinite()) return@forEach
            val pos = screenOffsetFor(pin.lat, pin.lon, camera, mapSize)
            // Pins more than 40 px outside the view are skipped. Within that margin they are still
            // composed, so they slide in at the edges.
            if (pos.x < -40f || pos.y < -40f || pos.x > mapSize.width + 40f || pos.y > mapSize.height + 40f) return@forEach
            Column(
                modifier = Modifier.offset { IntOffset((pos.x - 24.dp.toPx()).roundToInt(), (pos.y - 22.dp.toPx()).roundToInt()) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(42.dp).clip(CircleShape).background(Color.White.copy(alpha = .92f)).padding(3.dp)
                ) { Avatar(pin.name, 36.dp) }
                Text(
                    pin.name,
                    modifier = Modifier
                        .widthIn(max = 92.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = .62f))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        sosPins.forEach { pin ->
            if (!pin.lat.isFinite() || !pin.lon.isFinite()) return@forEach
            val pos = screenOffsetFor(pin.lat, pin.lon, camera, mapSize)
            // The horizontal margin is wider than for people pins because a chip can be up to
            // 168dp wide.
            if (pos.x < -100f || pos.y < -40f || pos.x > mapSize.width + 100f || pos.y > mapSize.height + 40f) return@forEach
            Box(
                modifier = Modifier
                    .offset { IntOffset((pos.x - 72.dp.toPx()).roundToInt(), (pos.y - 20.dp.toPx()).roundToInt()) }
                    .widthIn(max = 168.dp)
                    .clip(RoundedCornerShape(50))
                    .background(palette.danger.copy(alpha = .96f))
                    .then(if (onSosClick != null) Modifier.clickable { onSosClick(pin) } else Modifier)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("SOS", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.width(6.dp))
                    // Blank pin text falls back to a fixed label.
                    Text(pin.text.ifBlank { "Нужна помощь" }, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Checks raw point counts, not the filtered plottable list, so a route whose points are
        // all dropped as invalid still counts as non-empty.
        if (routes.all { it.points.size < 2 } && sosPins.isEmpty() && people.isEmpty() && emptyLabel != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = .55f))
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                Text(emptyLabel, color = Color.White.copy(alpha = .88f), fontSize = 11.sp)
            }
        }
        if (showControls) {
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = controlsTopPadding, end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The zoom buttons step one level, clamped to the range from MIN_ZOOM to MAX_ZOOM.
                MapControl(Icons.Rounded.Add) { camera = camera.copy(zoom = (camera.zoom + 1f).coerceAtMost(MAX_ZOOM)) }
                MapControl(Icons.Rounded.Remove) { camera = camera.copy(zoom = (camera.zoom - 1f).coerceAtLeast(MIN_ZOOM)) }
                if (current != null) {
                    // Turns following on and recentres immediately, using the same 15.5 minimum
                    // zoom as the follow effect.
                    MapControl(Icons.Rounded.GpsFixed) {
                        followMap = true
                        camera = camera.copy(lat = current.lat, lon = current.lon, zoom = maxOf(camera.zoom, 15.5f))
                    }
                }
            }
        }
        // Shown only while rememberNetworkOnline reports no validated connection.
        if (!online && showOfflineHint) {
            Text(
                "Офлайн · карта загрузится при подключении",
                modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = .62f))
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                color = Color.White.copy(alpha = .9f),
                fontSize = 9.sp
            )
        }
        if (showAttribution) {
            Text(
                "© OpenStreetMap contributors",
                modifier = Modifier.align(Alignment.BottomStart).padding(5.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = .55f))
                    .clickable { uriHandler.openUri("https://www.openstreetmap.org/copyright") }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = Color.White.copy(alpha = .9f),
                fontSize = 8.sp
            )
        }
    }
}

/**
 * Wraps a single track as one route with id "track" and no pins. Controls and the offline hint are
 * off by default, and the fallback centre comes from OsmMap's defaults.
 */
@Composable
fun OsmTrackMap(
    points: List<TrackPoint>,
    modifier: Modifier = Modifier,
    accent: Color = TrailTheme.palette.accent,
    marks: List<TrackPoint> = emptyList(),
    current: TrackPoint? = null,
    followCurrent: Boolean = false,
    autoFit: Boolean = true,
    interactive: Boolean = true,
    showControls: Boolean = false,
    showAttribution: Boolean = true,
    showOfflineHint: Boolean = false,
    showEndpointLabels: Boolean = true,
    emptyLabel: String? = null
) {
    OsmMap(
        routes = listOf(MapRoute(points, accent, "track")),
        markers = marks,
        current = current,
        followCurrent = followCurrent,
        autoFit = autoFit,
        interactive = interactive,
        showControls = showControls,
        showAttribution = showAttribution,
        showOfflineHint = showOfflineHint,
        showEndpointLabels = showEndpointLabels,
        emptyLabel = emptyLabel,
        modifier = modifier
    )
}

@Composable
private fun MapControl(icon: ImageVector, onClick: () -> Unit) {
    val palette = TrailTheme.palette
    Box(
        modifier = Modifier.size(34.dp).clip(CircleShape).background(palette.surface.copy(alpha = .92f))
    ) {
        IconButton(onClick = onClick, modifier = Modifier.fillMaxSize()) {
            Icon(icon, null, modifier = Modifier.size(19.dp), tint = palette.text)
        }
    }
}

/**
 * Lists the tiles covering the view. It must use the same grid maths as drawMapOverlay, or loaded
 * bitmaps will not match the keys drawn.
 */
private fun visibleTiles(camera: MapCamera, size: IntSize): List<TileKey> {
    if (size == IntSize.Zero) return emptyList()
    // The tile level is the floor of the fractional zoom. Because MIN_ZOOM is 2.5, the floor is
    // never below 2 anyway.
    val zoom = floor(camera.zoom).toInt().coerceIn(2, MAX_ZOOM.toInt())
    // Stretches each tile for the fractional part. Example: zoom 13.5 gives level 13, scale 2^0.5
    // ≈ 1.414, and tilePx ≈ 362 screen pixels.
    val scale = 2.0.pow((camera.zoom - zoom).toDouble()).toFloat()
    val tilePx = TILE_PX.toFloat() * scale
    val centerX = lonToWorldX(camera.lon, camera.zoom)
    val centerY = latToWorldY(camera.lat, camera.zoom)
    // World-pixel coordinates, at the fractional zoom, of the view's top-left corner. Dividing
    // them by tilePx yields tile indices at the integer level.
    val left = centerX - size.width / 2.0
    val top = centerY - size.height / 2.0
    // Number of tiles per row and per column at this level.
    val tileCount = 1 shl zoom
    return buildList {
        val minX = floor(left / tilePx).toInt()
        val maxX = ceil((left + size.width) / tilePx).toInt()
        val minY = floor(top / tilePx).toInt()
        val maxY = ceil((top + size.height) / tilePx).toInt()
        for (y in minY..maxY) {
            // Rows outside the world are skipped; there is no vertical wrap.
            if (y < 0 || y >= tileCount) continue
            // Example with tileCount 4: column -1 wraps to 3 and column 5 wraps to 1. The distinct
            // call drops repeats when a wide view at low zoom covers the world more than once.
            for (x in minX..maxX) {
                // Tiles wrap horizontally across the antimeridian.
                val wrapped = ((x % tileCount) + tileCount) % tileCount
                add(TileKey(zoom, wrapped, y))
            }
        }
    }.distinct()
}

/**
 * Chooses a centre and an integer zoom that show every point inside the padded view. It returns
 * zoom 14 at the fallback centre when there are no points or no size.
 */
private fun fitCamera(points: List<TrackPoint>, width: Int, height: Int, padding: Float, fallbackLat: Double, fallbackLon: Double): MapCamera {
    if (width <= 0 || height <= 0) return MapCamera(fallbackLat, fallbackLon, 14f)
    if (points.isEmpty()) return MapCamera(fallbackLat, fallbackLon, 14f)
    val minLat = points.minOf { it.lat }
    val maxLat = points.maxOf { it.lat }
    val minLon = points.minOf { it.lon }
    val maxLon = points.maxOf { it.lon }
    // Points that all lie within 1e-7 degrees are treated as one point and shown at zoom 15.5.
    if (maxLat - minLat < 1.0E-7 && maxLon - minLon < 1.0E-7) return MapCamera(points.first().lat, points.first().lon, 15.5f)
    // Padding is removed from both sides. The floor of 1 px keeps tiny views from going
    // non-positive.
    val usableWidth = max(1f, width - padding * 2f)
    val usableHeight = max(1f, height - padding * 2f)
    // Pick the closest zoom (starting at 18) at which the bounds fit into the padded viewport.
    var zoom = 18
    // Tries zoom 18 down to 3. If even 3 does not fit, the loop exits with zoom at 2, and the next
    // check raises it to 3.
    while (zoom > MIN_ZOOM.toInt()) {
        val z = zoom.toFloat()
        val dx = lonToWorldX(maxLon, z) - lonToWorldX(minLon, z)
        // maxLat comes second because world Y grows southward, so the northern edge has the
        // smaller Y.
        val dy = latToWorldY(minLat, z) - latToWorldY(maxLat, z)
        if (dx <= usableWidth && dy <= usableHeight) break
        zoom--
    }
    if (zoom <= MIN_ZOOM.toInt()) zoom = 3
    val resolvedZoom = zoom.toFloat()
    // The centre latitude is the midpoint in projected Y, so the bounds look centred on the
    // Mercator map. Longitude uses a plain mean because X is linear in longitude.
    val centerLat = worldYToLat((latToWorldY(minLat, resolvedZoom) + latToWorldY(maxLat, resolvedZoom)) / 2.0, resolvedZoom)
    return MapCamera(centerLat, (minLon + maxLon) / 2.0, resolvedZoom)
}

/**
 * Linear in longitude; the world is 256·2^zoom pixels wide. Example: lon 0 at zoom 1 gives
 * 0.5·256·2 = 256, the middle of a 512 px world.
 */
internal fun lonToWorldX(lon: Double, zoom: Float): Double =
    (lon + 180.0) / 360.0 * TILE_PX * 2.0.pow(zoom.toDouble())

// Web Mercator projection of a latitude into world pixels at the given zoom.
internal fun latToWorldY(lat: Double, zoom: Float): Double {
    // Clamped to the Web Mercator limit, where the world is square. Without the clamp, the poles
    // would project to infinity.
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val rad = clamped * PI / 180.0
    // ln((1+sin)/(1−sin)) is twice the Mercator y, hence the division by 4π. Latitude 0 gives 0.5,
    // the vertical middle of the world.
    val mercator = ln((1.0 + sin(rad)) / (1.0 - sin(rad)))
    return (0.5 - mercator / (4.0 * PI)) * TILE_PX * 2.0.pow(zoom.toDouble())
}

/**
 * Inverse of lonToWorldX. It does not wrap: an x past the world edge gives a longitude beyond
 * ±180, and the tile code wraps columns for that.
 */
internal fun worldXToLon(x: Double, zoom: Float): Double =
    x / (2.0.pow(zoom.toDouble()) * TILE_PX) * 360.0 - 180.0

/**
 * Inverse of latToWorldY: atan of sinh(n). Example: y at half the world height gives n = 0 and
 * latitude 0.
 */
internal fun worldYToLat(y: Double, zoom: Float): Double {
    val n = PI - y * (2.0 * PI) / (2.0.pow(zoom.toDouble()) * TILE_PX)
    return atan((exp(n) - exp(-n)) * 0.5) * (180.0 / PI)
}

/**
 * Screen position is the world-pixel offset from the camera centre plus half the view size, so the
 * camera centre always lands in the middle of the view.
 */
private fun screenOffsetFor(lat: Double, lon: Double, camera: MapCamera, size: IntSize): Offset {
    val x = lonToWorldX(lon, camera.zoom) - lonToWorldX(camera.lon, camera.zoom) + size.width / 2.0
    val y = latToWorldY(lat, camera.zoom) - latToWorldY(camera.lat, camera.zoom) + size.height / 2.0
    return Offset(x.toFloat(), y.toFloat())
}

/**
 * Paints everything drawn on the Canvas, bottom to top: background, tiles or placeholders, routes
 * with arrows and endpoints, markers, then the current position.
 */
private fun DrawScope.drawMapOverlay(
    palette: TrailPalette,
    routes: List<MapRoute>,
    markers: List<TrackPoint>,
    current: TrackPoint?,
    mapSize: IntSize,
    camera: MapCamera,
    tiles: Map<String, ImageBitmap>,
    showEndpointLabels: Boolean
) {
    if (mapSize == IntSize.Zero) return
    // Background fill that shows through wherever no tile or placeholder is drawn.
    drawRect(palette.surface)
    // Same grid computation as visibleTiles. Keep the two identical.
    val zoom = floor(camera.zoom).toInt().coerceIn(2, MAX_ZOOM.toInt())
    val scale = 2.0.pow((camera.zoom - zoom).toDouble()).toFloat()
    val tilePx = TILE_PX.toFloat() * scale
    val centerX = lonToWorldX(camera.lon, camera.zoom)
    val centerY = latToWorldY(camera.lat, camera.zoom)
    val left = centerX - mapSize.width / 2.0
    val top = centerY - mapSize.height / 2.0
    val tileCount = 1 shl zoom
    val minX = floor(left / tilePx).toInt()
    val maxX = ceil((left + mapSize.width) / tilePx).toInt()
    val minY = floor(top / tilePx).toInt()
    val maxY = ceil((top + mapSize.height) / tilePx).toInt()
    for (ty in minY..maxY) {
        if (ty < 0 || ty >= tileCount) continue
        for (tx in minX..maxX) {
            val wrapped = ((tx % tileCount) + tileCount) % tileCount
            val key = TileKey(zoom, wrapped, ty)
            val image = tiles[key.toString()]
            // Uses the unwrapped column, so a wrapped tile is still drawn at the screen column
            // where it appears.
            val dx = (tx * tilePx - left).toInt()
            val dy = (ty * tilePx - top).toInt()
            if (image != null) {
                drawImage(
                    image = image,
                    dstOffset = IntOffset(dx, dy),
                    dstSize = IntSize(tilePx.toInt() + 1, tilePx.toInt() + 1),
                    filterQuality = FilterQuality.Medium
                )
            } else {
                // Placeholder for a tile whose bitmap has not loaded or failed to load.
                drawRect(
                    color = palette.surfaceHigh.copy(alpha = .55f),
                    topLeft = Offset(dx.toFloat(), dy.toFloat()),
                    size = Size(tilePx + 1f, tilePx + 1f)
                )
            }
        }
    }

    routes.forEach { route ->
        val points = route.points.filter {
            it.lat.isFinite() && it.lon.isFinite() && (it.lat != 0.0 || it.lon != 0.0)
        }
        if (points.size >= 2) {
            val path = Path()
            points.forEachIndexed { index, point ->
                val screen = screenOffsetFor(point.lat, point.lon, camera, mapSize)
                if (index == 0) path.moveTo(screen.x, screen.y) else path.lineTo(screen.x, screen.y)
            }
            // Three passes on one path: a wide translucent halo, the coloured line, then a thin
            // white highlight.
            drawPath(path, color = route.color.copy(alpha = .24f), style = Stroke(16.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, color = route.color, style = Stroke(4.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, color = Color.White.copy(alpha = .55f), style = Stroke(1.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            val start = screenOffsetFor(points.first().lat, points.first().lon, camera, mapSize)
            val end = screenOffsetFor(points.last().lat, points.last().lon, camera, mapSize)
            // Direction arrows along the route, skipping segments too short to show one.
            val arrowStep = max(2, points.size / 8)
            for (i in arrowStep until points.size - 1 step arrowStep) {
                val a = screenOffsetFor(points[i].lat, points[i].lon, camera, mapSize)
                val b = screenOffsetFor(points[i + 1].lat, points[i + 1].lon, camera, mapSize)
                val dx = b.x - a.x
                val dy = b.y - a.y
                val length = sqrt(dx * dx + dy * dy)
                if (length < 16f) continue
                // Unit direction of the segment. The triangle's tip is 9dp ahead of point a, and
                // its base is 5dp behind it, spreading 4dp to each side along the perpendicular
                // (−uy, ux).
                val ux = dx / length
                val uy = dy / length
                val arrow = Path().apply {
                    moveTo(a.x + ux * 9.dp.toPx(), a.y + uy * 9.dp.toPx())
                    lineTo(a.x - ux * 5.dp.toPx() + (-uy) * 4.dp.toPx(), a.y - uy * 5.dp.toPx() + ux * 4.dp.toPx())
                    lineTo(a.x - ux * 5.dp.toPx() - (-uy) * 4.dp.toPx(), a.y - uy * 5.dp.toPx() - ux * 4.dp.toPx())
                    close()
                }
                // Dark outline first, then a white fill over it, so the arrow shows on both light
                // and dark tiles.
                drawPath(arrow, color = Color.Black.copy(alpha = .45f), style = Stroke(3.dp.toPx()))
                drawPath(arrow, color = Color.White.copy(alpha = .95f))
            }
            // The start gets a green ringed dot, and the end gets a red dot with a wider
            // translucent halo.
            drawCircle(TrailColors.Success, radius = 9.dp.toPx(), center = start)
            drawCircle(Color.White, radius = 5.5.dp.toPx(), center = start)
            drawCircle(TrailColors.Success, radius = 3.dp.toPx(), center = start)
            drawCircle(TrailColors.Danger.copy(alpha = .25f), radius = 14.dp.toPx(), center = end)
            drawCircle(TrailColors.Danger, radius = 9.dp.toPx(), center = end)
            drawCircle(Color.White, radius = 5.dp.toPx(), center = end)
            if (showEndpointLabels) {
                // DrawScope has no text call, so labels go through a native Paint on the
                // underlying canvas. The shadow keeps white text readable over tiles.
                val textPaint = Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 10.dp.toPx()
                    typeface = Typeface.DEFAULT_BOLD
                    textAlign = Paint.Align.CENTER
                    setShadowLayer(4f, 0f, 2f, android.graphics.Color.BLACK)
                }
                val canvas = drawContext.canvas.nativeCanvas
                canvas.drawText("СТАРТ", start.x, start.y - 14.dp.toPx(), textPaint)
                canvas.drawText("ФИНИШ", end.x, end.y - 14.dp.toPx(), textPaint)
            }
        } else if (points.size == 1) {
            // A route with a single valid point is drawn as a dot with a halo, with no line or
            // labels.
            val point = screenOffsetFor(points.first().lat, points.first().lon, camera, mapSize)
            drawCircle(route.color.copy(alpha = .25f), radius = 14.dp.toPx(), center = point)
            drawCircle(route.color, radius = 5.dp.toPx(), center = point)
        }
    }

    // Markers are not filtered for non-finite or 0,0 coordinates. They are drawn after routes, so
    // they sit on top of the lines.
    markers.forEach { marker ->
        val point = screenOffsetFor(marker.lat, marker.lon, camera, mapSize)
        drawCircle(Color.Black.copy(alpha = .45f), radius = 9.dp.toPx(), center = point)
        drawCircle(palette.accent, radius = 6.dp.toPx(), center = point)
        drawCircle(Color.White, radius = 2.4.dp.toPx(), center = point)
    }

    if (current != null && current.lat.isFinite() && current.lon.isFinite()) {
        val point = screenOffsetFor(current.lat, current.lon, camera, mapSize)
        if (current.accuracy > 0f) {
            // 156543.03392 is the Web Mercator metres-per-pixel at zoom 0 on the equator for 256
            // px tiles, scaled by cos(latitude). Example: at zoom 15 on the equator it is about
            // 4.78 m/px, so a 20 m accuracy gives about 4.2 px.
            val metersPerPixel = 156543.03392 * cos(Math.toRadians(current.lat)) / 2.0.pow(camera.zoom.toDouble())
            // The radius is clamped to 8–180 px, so the 4.2 px case above is drawn at 8 px.
            val radius = (current.accuracy / metersPerPixel).toFloat().coerceIn(8f, 180f)
            drawCircle(color = palette.accent.copy(alpha = .12f), radius = radius, center = point)
            drawCircle(color = palette.accent.copy(alpha = .22f), radius = radius, center = point, style = Stroke(1.5.dp.toPx()))
        }
        // Drawn last, so the position dot sits above every route and marker on the canvas.
        drawCircle(Color.White, radius = 8.dp.toPx(), center = point)
        drawCircle(palette.accent, radius = 5.5.dp.toPx(), center = point)
    }
}
