package com.zalsalin.app.ui.components

/**
 * Пин пользователя на карте.
 */
data class MapPersonPin(
    val id: Long,
    val name: String,
    val lat: Double,
    val lon: Double,
)
