/*
 * Plain holder of trail totals with no defaults, so callers supply every field.
 */
package com.zalsalin.app.data

data class TrailStatsSummary(
    val km: Double,
    val routes: Int,
    val marks: Int,
    val categories: Int,
    val ridesJoined: Int,
    val achievementsUnlocked: Int,
    val achievementsTotal: Int,
)
