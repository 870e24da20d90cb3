/*
 * Turns pan and pinch gestures into a new map camera. Pinch scale changes the zoom on a log2
 * scale, and pan moves the centre in world pixels. Any gesture switches follow mode off.
 */
package com.zalsalin.app.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.log2

internal class MapGestureHandler(
    private val interactive: Boolean,
    private val camera: MutableState<MapCamera>,
    private val followActive: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!interactive) return
        detectTransformGestures { _, pan, zoomChange, _ ->
            val cam = camera.value
            // A scale of 2.0 adds one zoom level. The scale is floored at 0.01 so that log2 stays
            // finite, and the result is clamped to 2.5–19.
            val zoom = (cam.zoom + log2(zoomChange.coerceAtLeast(0.01f))).coerceIn(2.5f, 19f)
            // Pan is applied in world pixels at the old zoom and converted back at that same zoom,
            // so the zoom change does not move the centre.
            val worldX = lonToWorldX(cam.lon, cam.zoom) - pan.x
            val worldY = latToWorldY(cam.lat, cam.zoom) - pan.y
            camera.value = MapCamera(
                lat = worldYToLat(worldY, cam.zoom),
                lon = worldXToLon(worldX, cam.zoom),
                zoom = zoom,
            )
            followActive.value = false
        }
    }
}
