package com.zalsalin.app.data

/** Состояние записи. */
data class RecordingState(
    val active: Boolean = false,
    val paused: Boolean = false,
    val points: List<TrackPoint> = emptyList(),
    val marks: List<TrackMark> = emptyList(),
    val category: String = "moto_offroad",
    val startedAt: Long = 0L,
    val pausedAccumMs: Long = 0L,
    val pauseStartedAt: Long = 0L,
    val lastFixAt: Long = 0L,
    val lastFixAccuracyM: Float = 0f,
    val currentSpeedKmh: Double = 0.0,
    val distanceM: Double = 0.0,
    /** Эталонный трек, либо null. */
    val referenceTrack: Track? = null,
    /** true — запись восстановлена. */
    val restored: Boolean = false,
    val gpsError: String? = null,
    val finished: Track? = null,
    /** Эталон на момент остановки. */
    val finishedReference: Track? = null
) {
    /** Активное (не на паузе) время записи в секундах. */
    fun elapsedSeconds(now: Long = System.currentTimeMillis()): Long {
        // A zero or unset start always reads as zero elapsed time.
        if (startedAt <= 0L) return 0L
        // While paused, time since pauseStartedAt is excluded as well; a pauseStartedAt of 0
        // excludes nothing.
        val pausedMs = pauseStartedAt.takeIf { paused && it > 0L }?.let { now - it } ?: 0L
        // Example: startedAt 100000, now 160000, pausedAccumMs 10000, not paused gives 50 s.
        // Division truncates, and negative results clamp to 0.
        return ((now - startedAt - pausedAccumMs - pausedMs) / 1000L).coerceAtLeast(0L)
    }

    /** Есть ли свежий GPS-фикс. */
    val hasFix: Boolean get() = lastFixAt > 0L && (System.currentTimeMillis() - lastFixAt) < 12_000L
}
