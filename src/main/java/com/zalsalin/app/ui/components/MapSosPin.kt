package com.zalsalin.app.ui.components

/**
 * Пин SOS-тревоги на карте.
 */
data class MapSosPin(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val text: String,
    val owner: String = "",
)
