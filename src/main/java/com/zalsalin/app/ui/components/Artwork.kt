/*
 * Draws stylised map artwork on a Compose Canvas: a gradient base, seeded terrain bands, optional
 * contour lines and a square grid, then one or more routes projected from latitude and longitude
 * into canvas pixels, finished with a darkening vignette. RouteArtwork paints one route scaled to
 * its own bounds, with terrain seeded per track. CommunityMapArtwork scales every route into one
 * shared box, so routes keep their positions relative to each other. The private DrawScope helpers
 * paint in call order, so each later layer covers earlier ones, and the vignette is drawn last to
 * shade everything beneath it.
 */
package com.zalsalin.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrackPoint
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryAccent
import kotlin.random.Random

/**
 * Procedural route artwork: deterministic, on-brand terrain with the actual
 * route traced over it (the real lat/lon projected into canvas space).
 */

/** Full route artwork for a given accent colour + deterministic seed */
@Composable
fun RouteArtwork(
    points: List<TrackPoint>,
    accent: Color,
    modifier: Modifier = Modifier,
    seed: Int = 7,
    showGrid: Boolean = true,
) {
    val p = TrailTheme.palette
    Canvas(modifier) {
        // Base terrain gradient
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(p.surfaceHigh, p.surface, p.background),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )
        )
        // Terrain is drawn before the grid and route so those stay on top; for a given canvas
        // size, the same seed always yields the same ridges.
        drawTerrain(seed, accent)
        if (showGrid) drawGrid(p.border.copy(alpha = if (p.dark) 0.22f else 0.35f))
        // project calls minOf and maxOf, which throw on an empty list, so fewer than two points
        // gives an empty list and drawRoute then draws nothing.
        val proj = if (points.size >= 2) project(points) else emptyList()
        drawRoute(proj, accent)
        // Subtle vignette
        drawRadialVignette()
    }
}

/**
 * The terrain seed is the hash of the track's localId, so a given track gets the same ridges on
 * every draw; the accent comes from its category.
 */
@Composable
fun RouteArtwork(
    track: Track,
    modifier: Modifier = Modifier,
    showGrid: Boolean = true,
) = RouteArtwork(
    points = track.points,
    accent = categoryAccent(track.category),
    modifier = modifier,
    seed = track.localId.hashCode(),
    showGrid = showGrid,
)

/**
 * A map-like surface for the community route feed: terrain and contour cues,
 * with every route projected into one shared frame.
 */
@Composable
fun CommunityMapArtwork(
    tracks: List<Track>,
    modifier: Modifier = Modifier,
    selectedId: String? = null,
) {
    val p = TrailTheme.palette
    Canvas(modifier) {
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color(0xFF111A17), Color(0xFF0B1210), p.background),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )
        )
        // Two terrain passes with different fixed seeds and accents overlap, so the feed backdrop
        // does not depend on which tracks are shown.
        drawTerrain(17, TrailColors.mint)
        drawTerrain(31, TrailColors.blue)
        drawContours()
        drawGrid(p.border.copy(alpha = 0.18f))

        // Routes with fewer than two points are dropped, which also keeps the minOf calls below
        // off an empty list.
        val routes = tracks.filter { it.points.size > 1 }
        if (routes.isNotEmpty()) {
            val all = routes.flatMap { it.points }
            val minLat = all.minOf { it.lat }
            val maxLat = all.maxOf { it.lat }
            val minLon = all.minOf { it.lon }
            val maxLon = all.maxOf { it.lon }
            // Bounds cover all routes together. The 0.0008 degree floor avoids dividing by zero
            // when every point shares one spot, and each axis is scaled on its own, so the shared
            // box is stretched to fill the canvas.
            val latSpan = maxOf(0.0008, maxLat - minLat)
            val lonSpan = maxOf(0.0008, maxLon - minLon)
            // On a 300 by 200 canvas the pad is 24, which leaves a 252 by 152 drawing box.
            val pad = minOf(size.width, size.height) * 0.12f
            routes.forEach { route ->
                val projected = route.points.map { point ->
                    val x = pad + ((point.lon - minLon) / lonSpan).toFloat() * (size.width - pad * 2)
                    val y = pad + ((maxLat - point.lat) / latSpan).toFloat() * (size.height - pad * 2)
                    Offset(x, y)
                }
                // Routes are drawn in list order, so a later route overlaps an earlier one;
                // emphasis only widens the stroke and strengthens the glow.
                val emphasized = selectedId != null && route.localId == selectedId
                drawRoute(
                    points = projected,
                    accent = categoryAccent(route.category),
                    glow = if (emphasized) 0.34f else 0.14f,
                    width = if (emphasized) 5.5f else 3f,
                )
            }
        }
        drawRadialVignette()
    }
}

/** Layered, randomly jittered ridges = a stylised elevation map */
private fun DrawScope.drawTerrain(seed: Int, accent: Color) {
    val rnd = Random(seed)
    // As in drawGrid, a canvas of zero width has no ridges: the step would not advance.
    if (size.width <= 0f) return
    val layers = 5
    for (i in 0 until layers) {
        val path = Path()
        // The five bands start at 42, 54, 66, 78 and 90 percent of the height.
        val baseY = size.height * (0.42f + i * 0.12f)
        path.moveTo(-20f, baseY + rnd.nextFloat() * 30f)
        var x = 0f
        // The loop runs past the right edge. For a width of 200 the step is 40, so curves end at x
        // = 40 through 240, six in all. Each curve takes two random numbers in a fixed order, and
        // reordering them would change every track's artwork.
        while (x < size.width + 40) {
            val step = size.width / layers
            val ctrlY = baseY + (rnd.nextFloat() - 0.5f) * size.height * 0.1f
            val endY = baseY + (rnd.nextFloat() - 0.5f) * 20f
            path.quadraticBezierTo(x + step * 0.55f, ctrlY, x + step, endY)
            x += step
        }
        // Closing the path below and beyond the canvas turns the ridge line into a filled band
        // that reaches the bottom edge.
        path.lineTo(size.width + 40, size.height + 20)
        path.lineTo(-20f, size.height + 20)
        path.close()
        // Even bands take the accent and odd bands take white, both at very low alpha, so
        // overlapping bands darken or tint gradually.
        val tint = if (i % 2 == 0) accent.copy(alpha = 0.035f) else Color.White.copy(alpha = 0.025f)
        drawPath(path, color = tint)
    }
}

/** Wavy contour (isoline) strokes — topo feel */
private fun DrawScope.drawContours() {
    val col = Color.White.copy(alpha = 0.05f)
    val rings = 7
    for (i in 0 until rings) {
        val path = Path()
        var x = 0f
        // The seven lines sit from 10 to 76 percent of the height, 11 percent apart. Each cubic
        // covers 40 percent of the width, so three cubics reach 120 percent and the last one runs
        // off the canvas.
        val baseY = size.height * (0.1f + i * 0.11f)
        path.moveTo(0f, baseY)
        while (x < size.width) {
            path.cubicTo(
                x + size.width * 0.15f, baseY - 18f,
                x + size.width * 0.25f, baseY + 22f,
                x + size.width * 0.4f, baseY,
            )
            x += size.width * 0.4f
        }
        drawPath(path, color = col, style = Stroke(width = 1.1f))
    }
}

private fun DrawScope.drawGrid(color: Color) {
    // The same step is used for rows, so cells are square and the row count follows the height.
    // A canvas of zero width (collapsed or not yet measured) has no grid: the step would not advance.
    if (size.width <= 0f) return
    // For a 200 by 100 canvas the step is 20, which gives eleven vertical lines at x = 0 to 200
    // and six horizontal lines at y = 0 to 100.
    val step = size.width / 10f
    var x = 0f
    while (x <= size.width) {
        drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
        x += step
    }
    var y = 0f
    while (y <= size.height) {
        drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        y += step
    }
}

/** A glowing route line with start/end markers */
private fun DrawScope.drawRoute(points: List<Offset>, accent: Color, glow: Float = 0.24f, width: Float = 4f) {
    if (points.size < 2) return
    val path = Path().apply {
        moveTo(points.first().x, points.first().y)
        // Each segment uses the previous point as its control and ends at the midpoint to the
        // current point, which rounds every corner. For (0,0), (10,0), (10,10), the path runs to
        // (5,0), then curves via (10,0) to (10,5).
        for (i in 1 until points.size) {
            val prev = points[i - 1]
            val cur = points[i]
            val mx = (prev.x + cur.x) / 2f
            val my = (prev.y + cur.y) / 2f
            quadraticBezierTo(prev.x, prev.y, mx, my)
        }
        // The loop's curves stop at the last midpoint, so this line reaches the final point
        // itself. The three strokes below are drawn widest first: at width 4, the glow is 22, the
        // core is 4 and the highlight is 1.28; at width 3, the highlight is raised from 0.96 to
        // 1.2.
        lineTo(points.last().x, points.last().y)
    }
    // soft glow
    drawPath(path, color = accent.copy(alpha = glow), style = Stroke(width = width * 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // core line
    drawPath(path, color = accent.copy(alpha = 0.85f), style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // bright inner highlight
    drawPath(path, color = Color.White.copy(alpha = 0.55f), style = Stroke(width = (width * 0.32f).coerceAtLeast(1.2f), cap = StrokeCap.Round, join = StrokeJoin.Round))
    // start dot (white) + end dot (accent with white centre)
    drawCircle(color = Color.White, radius = width * 1.5f, center = points.first())
    // The end marker is drawn after the start dot, so on a loop that returns to its start, the end
    // marker covers the start dot.
    drawCircle(color = accent, radius = width * 2.6f, center = points.last())
    drawCircle(color = Color.White, radius = width * 1.1f, center = points.last())
}

/** Project real lat/lon points into the canvas, normalized + padded */
private fun DrawScope.project(points: List<TrackPoint>): List<Offset> {
    val minLat = points.minOf { it.lat }
    val maxLat = points.maxOf { it.lat }
    val minLon = points.minOf { it.lon }
    val maxLon = points.maxOf { it.lon }
    // The 0.0004 degree floor avoids dividing by zero; when all points coincide, each one lands at
    // (pad, pad). Each axis is normalized separately, so the route fills the padded box in both
    // directions instead of keeping its true shape.
    val latSpan = maxOf(0.0004, maxLat - minLat)
    val lonSpan = maxOf(0.0004, maxLon - minLon)
    // On a 200 by 100 canvas, pad is 14 and the box is 172 by 72. With longitudes 20.000 to
    // 20.002, a point at 20.001 maps to x = 14 + 0.5 × 172 = 100, and the northernmost point gets
    // y = 14.
    val pad = minOf(size.width, size.height) * 0.14f
    val w = size.width - pad * 2
    val h = size.height - pad * 2
    return points.map { p ->
        // flip lat so north is up
        val x = pad + ((p.lon - minLon) / lonSpan).toFloat() * w
        val y = pad + ((maxLat - p.lat) / latSpan).toFloat() * h
        Offset(x, y)
    }
}

/** Seeded zigzag of seven points across the padded canvas */
private fun DrawScope.decorative(seed: Int): List<Offset> {
    val rnd = Random(seed)
    val pad = minOf(size.width, size.height) * 0.14f
    val out = ArrayList<Offset>(7)
    var y = size.height * 0.16f + pad
    val n = 6
    for (i in 0..n) {
        val x = pad + (i.toFloat() / n) * (size.width - pad * 2)
        y += (rnd.nextFloat() - 0.45f) * size.height * 0.16f
        y = y.coerceIn(pad * 0.5f, size.height - pad * 0.5f)
        out.add(Offset(x, y))
    }
    return out
}

/** Soft radial vignette */
private fun DrawScope.drawRadialVignette() {
    // The radial gradient is centred slightly above the middle and fades to 38 percent black at
    // 0.78 of the longer side. The vertical gradient then darkens the top 28 percent and the
    // bottom 25 percent, the bottom more strongly.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.38f)),
            center = Offset(size.width * 0.5f, size.height * 0.4f),
            radius = size.maxDimension * 0.78f,
        ),
    )
    // gentle top + bottom darken
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.28f),
            0.28f to Color.Transparent,
            0.75f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.55f),
        ),
    )
}

@Suppress("unused")
private fun DrawScope.debugBounds() {
    drawRect(color = Color.Red, size = Size(10f, 10f))
}
