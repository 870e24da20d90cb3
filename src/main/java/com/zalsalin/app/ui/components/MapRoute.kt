package com.zalsalin.app.ui.components

import androidx.compose.ui.graphics.Color
import com.zalsalin.app.data.TrackPoint

/**
 * Маршрут на карте.
 *
 * [id] опционален, по умолчанию пустой.
 */
data class MapRoute(
    val points: List<TrackPoint>,
    val color: Color,
    val id: String = "",
)
