package com.zalsalin.app.data

/** Достижение: открыто, когда [progress] >= [target]; [ratio] — доля выполнения от 0 до 1. */
data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val progress: Int,
    val target: Int
) {
    val unlocked get() = progress >= target
    /**
     * Target is floored at 1 to avoid dividing by zero: progress 3, target 0 gives 3/1, clamped to
     * 1.
     */
    val ratio get() = (progress.toFloat() / target.coerceAtLeast(1)).coerceIn(0f, 1f)
}
