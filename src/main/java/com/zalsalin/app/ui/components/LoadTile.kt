/*
 * Loads one tile bitmap and adds it to a shared Compose map keyed by the tile's string, trimming
 * that map when it grows past 220 entries.
 */
package com.zalsalin.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadTile(
    loader: OsmTileLoader,
    key: TileKey,
    online: Boolean,
    tiles: MutableState<Map<String, ImageBitmap>>,
) {
    val bitmap = loader.load(key, online) ?: return
    var next = tiles.value + (key.toString() to bitmap.asImageBitmap())
    // Ограничиваем кэш тайлов: при переполнении оставляем последние 180.
    if (next.size > 220) {
        // Keeps the last 180 entries in the map's iteration order, which for a map built with plus
        // is insertion order, so for example 221 entries become 180.
        next = next.entries.toList().takeLast(180).associate { it.key to it.value }
    }
    tiles.value = next
}
