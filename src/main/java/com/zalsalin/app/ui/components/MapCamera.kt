/*
 * Holds a map camera position as latitude, longitude and zoom level.
 */
package com.zalsalin.app.ui.components

data class MapCamera(
    val lat: Double,
    val lon: Double,
    val zoom: Float,
)
