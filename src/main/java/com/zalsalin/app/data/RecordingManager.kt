package com.zalsalin.app.data

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.zalsalin.app.service.RecordingService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Состояние текущей записи маршрута; точки поступают через addPoint().
 */
object RecordingManager {

    private val _state = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    @Volatile private var store: LocalStore? = null

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (store == null) store = LocalStore(context.applicationContext)
        // Восстановление сессии с диска — но только если в памяти ничего нет
        if (_state.value.active || _state.value.finished != null) return
        val snap = store?.loadSession() ?: return
        // A saved session with no points is not worth restoring and is removed.
        if (snap.points.isEmpty()) {
            store?.clearSession(); return
        }
        // Восстановленная сессия считается активной, даже если была на паузе.
        _state.value = RecordingState(
            active = true,
            paused = snap.paused,
            points = snap.points,
            marks = snap.marks,
            category = snap.category,
            startedAt = snap.startedAt,
            pausedAccumMs = snap.pausedAccumMs,
            pauseStartedAt = snap.pauseStartedAt,
            distanceM = distanceOf(snap.points),
            restored = true,
        )
    }

    // ===== старт / пауза / финиш =====

    fun start(context: Context, category: String, reference: Track? = null) {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        _state.value = RecordingState(
            active = true,
            category = category,
            startedAt = now,
            lastFixAt = 0L,
            referenceTrack = reference,
            restored = false,
        )
        // The old session is cleared before the new, empty one is written.
        store?.clearSession()
        persist(context)
        ContextCompat.startForegroundService(
            context,
            Intent(context, RecordingService::class.java).setAction("com.zalsalin.app.action.START")
        )
    }

    /** Восстановить запись из сохранённой сессии. */
    fun restore(context: Context) {
        ensureLoaded(context)
        val cur = _state.value
        if (!cur.active) return
        // Просто запускаем сервис — State уже восстановлен с диска
        _state.value = cur.copy(restored = false)
        ContextCompat.startForegroundService(
            context,
            Intent(context, RecordingService::class.java).setAction("com.zalsalin.app.action.RESTORE")
        )
    }

    fun pause(context: Context) {
        val cur = _state.value
        if (!cur.active || cur.paused) return
        _state.value = cur.copy(paused = true, pauseStartedAt = System.currentTimeMillis())
        persist(context)
        context.startService(
            Intent(context, RecordingService::class.java).setAction("com.zalsalin.app.action.PAUSE")
        )
    }

    fun resume(context: Context) {
        val cur = _state.value
        if (!cur.active || !cur.paused) return
        val now = System.currentTimeMillis()
        // When pauseStartedAt is not positive, the pause adds no time.
        val add = if (cur.pauseStartedAt > 0) now - cur.pauseStartedAt else 0L
        _state.value = cur.copy(paused = false, pausedAccumMs = cur.pausedAccumMs + add, pauseStartedAt = 0)
        persist(context)
        context.startService(
            Intent(context, RecordingService::class.java).setAction("com.zalsalin.app.action.RESUME")
        )
    }

    fun addMark(context: Context, text: String) {
        val cur = _state.value
        if (!cur.active) return
        // Отметка привязывается к последней точке маршрута.
        val lastPt = cur.points.lastOrNull()
        // With no points yet, the mark gets index 0 and the start time.
        val atIndex = (cur.points.size - 1).coerceAtLeast(0)
        val mark = TrackMark(
            i = atIndex,
            text = text.ifBlank { "Отметка ${cur.marks.size + 1}" },
            t = lastPt?.t ?: cur.startedAt,
        )
        _state.value = cur.copy(marks = cur.marks + mark)
        persist(context)
        context.startService(
            Intent(context, RecordingService::class.java).setAction("com.zalsalin.app.action.MARK")
        )
    }

    // ===== приём точек =====

    /**
     * Обработка нового GPS-фикса:
     *  - не записываем точки с accuracy > 65 m, первую точку — только при accuracy ≤ 45 m;
     *  - отбрасываем невозможные скачки и неточные фиксы без движения;
     *  - на месте и при слишком малом сдвиге обновляем только статус фикса;
     *  - координаты сглаживаем с весом, зависящим от accuracy.
     */
    fun addPoint(context: Context, lat: Double, lon: Double, speedKmh: Double, accuracyM: Float, timeMs: Long = System.currentTimeMillis()) {
        val cur = _state.value
        // Fixes are ignored while paused.
        if (!cur.active || cur.paused) return
        // Отбрасываем нечисловые и выходящие за допустимые диапазоны координаты и точность.
        if (!lat.isFinite() || !lon.isFinite()) return
        if (lat !in -85.0..85.0 || lon !in -180.0..180.0) return
        if (!accuracyM.isFinite() || accuracyM <= 0f) return
        // Слишком грубые фиксы не записываем вообще.
        if (accuracyM > 65f) return

        val lastPt = cur.points.lastOrNull()
        // The first point needs a tighter fix because there is nothing earlier to smooth it
        // against.
        if (lastPt == null && accuracyM > 45f) return
        // Fixes with the same or an earlier timestamp are dropped, so dtS is always positive and
        // point times strictly increase.
        if (lastPt != null && timeMs <= lastPt.t) return

        val dM = if (lastPt != null) TrackEngine.haversineM(lastPt.lat, lastPt.lon, lat, lon) else 0.0
        // The 0.1 s floor caps the derived speed for fixes that arrive close together. For
        // example, 1 m in 1 ms counts as 36 km/h rather than 3600 km/h.
        val dtS = if (lastPt != null) max(0.1, (timeMs - lastPt.t) / 1000.0) else 0.0
        val speedByDt = if (lastPt != null) (dM / dtS * 3.6) else 0.0
        val reportedSpeed = if (speedKmh.isFinite() && speedKmh in 0.0..250.0) speedKmh else 0.0
        val effectiveSpeed = if (lastPt == null) {
            0.0
        } else {
            // Speed derived from position is trusted only for a shift of at least 2 m at a
            // plausible speed. Otherwise the reported speed is used if it is above 0.7 km/h.
            val hasMeaningfulMove = dM >= 2.0 && speedByDt <= 250.0
            when {
                hasMeaningfulMove -> speedByDt
                reportedSpeed > 0.7 -> reportedSpeed
                else -> 0.0
            }
        }

        // Явно плохие фиксы выкидываем до сглаживания.
        if (lastPt != null) {
            // A fix more than 300 m from the last point is dropped when under 12 s have passed,
            // as in TrackEngine.smooth, so after a pause or a GPS gap recording goes on. A fix is
            // also dropped when under 8 s it implies over 220 km/h, for example 70 m in 1 s
            // (252 km/h).
            val impossibleJump = (dM > 300.0 && dtS < 12.0) || (dtS < 8.0 && speedByDt > 220.0)
            // A coarse fix (over 25 m) that barely moves and is slow is treated as jitter around
            // the last point.
            val badJump = accuracyM > 25f && dM < 12.0 && effectiveSpeed < 6.0
            if (impossibleJump || badJump) return
        }

        // Стоим на месте: обновляем только статус фикса, точку не добавляем.
        if (lastPt != null && reportedSpeed < 1.2 && dM < 18.0) {
            _state.value = cur.copy(
                lastFixAt = timeMs,
                lastFixAccuracyM = accuracyM,
                currentSpeedKmh = 0.0,
            )
            return
        }

        // Минимальный значимый сдвиг зависит от скорости и точности.
        val minStepM =
            when {
                lastPt == null -> 0.0
                // For example, at accuracy 20 m and under 2 km/h the point must move max(10, 16) =
                // 16 m.
                effectiveSpeed < 2.0 -> max(10.0, accuracyM.toDouble() * 0.80)
                effectiveSpeed < 6.0 -> max(4.0, accuracyM.toDouble() * 0.35)
                else -> 2.0
            }
        // At 8 km/h or more, any shift that passed the jump checks is recorded.
        if (lastPt != null && dM < minStepM && effectiveSpeed < 8.0) {
            _state.value = cur.copy(
                lastFixAt = timeMs,
                lastFixAccuracyM = accuracyM,
                currentSpeedKmh = if (effectiveSpeed >= 2.0) effectiveSpeed else 0.0,
            )
            return
        }

        // Адаптивное сглаживание: вес зависит от точности фикса.
        val w = when {
            lastPt == null -> 1.0
            accuracyM <= 10f -> 1.0    // высокая точность — берём сырое
            accuracyM <= 22f -> 0.78   // средняя — мягкое выравнивание
            else -> 0.52                // плохая но ≤65 — сильное сглаживание
        }

        // The stored point moves only a fraction w of the way toward the raw fix. With w = 0.78, a
        // raw fix 10 m away gives a point about 7.8 m away.
        val lat2 = if (lastPt == null) lat else lastPt.lat + w * (lat - lastPt.lat)
        val lon2 = if (lastPt == null) lon else lastPt.lon + w * (lon - lastPt.lon)
        val deltaAfterSmooth = if (lastPt == null) 0.0
            else TrackEngine.haversineM(lastPt.lat, lastPt.lon, lat2, lon2)

        val sanitized = effectiveSpeed.takeIf { it.isFinite() } ?: 0.0

        val point = TrackPoint(
            lat = lat2,
            lon = lon2,
            t = timeMs,
            speed = sanitized,
            accuracy = accuracyM,
        )
        val newPoints = cur.points + point
        // Distance adds the smoothed step, not the raw one. This matches distanceOf, which
        // recomputes distance from the stored points on restore.
        val newDistance = cur.distanceM + deltaAfterSmooth

        _state.value = cur.copy(
            points = newPoints,
            distanceM = newDistance,
            currentSpeedKmh = point.speed,
            lastFixAt = timeMs,
            lastFixAccuracyM = point.accuracy,
        )
        // The session is saved only on every fifth accepted point, so a process death can lose up
        // to four points since the last save.
        if (newPoints.size % 5 == 0) persist(context)
    }

    /** Сохраняет сообщение об ошибке GPS. */
    fun setGpsError(context: Context, message: String?) {
        _state.value = _state.value.copy(
            gpsError = message,
        )
    }

    fun updateGpsStatus(lastFixAt: Long, accuracy: Float) {
        _state.value = _state.value.copy(lastFixAt = lastFixAt, lastFixAccuracyM = accuracy)
    }

    // ===== завершение записи и сохранение =====

    fun finish(context: Context): Track? {
        val cur = _state.value
        if (!cur.active) return null
        // 1) Финальный smoothing + analyze
        val smoothed = TrackEngine.smooth(cur.points)
        val (analysis, stats) = TrackEngine.analyze(smoothed)
        // 2) Средняя скорость и время движения — по общему времени записи
        val totalSec = cur.elapsedSeconds()
        // Average speed uses total elapsed seconds. For example, 6000 m over 1200 s gives 18.0
        // km/h, rounded to one decimal.
        val timedStats = if (smoothed.size >= 2 && totalSec > 0)
            stats.copy(
                avg = (stats.distM / totalSec * 3.6).let { Math.round(it * 10.0) / 10.0 },
                durS = Math.round(totalSec * 10.0) / 10.0,
            ) else stats

        // 3) Финальный объект
        val nowText = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
            .format(Date(cur.startedAt))
        val resultTrack = Track(
            localId = UUID.randomUUID().toString(),
            title = "Маршрут $nowText",
            category = cur.category,
            points = smoothed,
            segments = analysis,
            marks = remapMarks(cur.marks, smoothed),
            stats = if (smoothed.size >= 2) timedStats else TrackStats(),
            status = "draft",
        )

        // 4) Сохранение трека и очистка сессии
        LocalStore(context.applicationContext).upsertTrack(resultTrack)
        LocalStore(context.applicationContext).clearSession()

        // 5) Сброс state с сохранением результата для UI
        // Эталонный трек завершённой записи сохраняем вместе с результатом
        val prevRef = cur.referenceTrack
        // The finished track stays in state until consumeFinished clears it.
        _state.value = RecordingState(active = false, finished = resultTrack, finishedReference = prevRef)

        // 6) Остановить сервис
        context.stopService(Intent(context, RecordingService::class.java))

        return resultTrack
    }

    fun discard(context: Context) {
        store?.clearSession()
        _state.value = RecordingState()
        context.stopService(Intent(context, RecordingService::class.java))
    }

    fun consumeFinished() {
        _state.value = _state.value.copy(finished = null, finishedReference = null)
    }

    fun clearError() { _state.value = _state.value.copy(gpsError = null) }

    fun clearRestoredFlag() { _state.value = _state.value.copy(restored = false) }

    // ===== внутреннее =====

    private fun persist(context: Context) {
        val cur = _state.value
        // Does nothing once recording has ended, so a finished or discarded session is never
        // written back.
        if (!cur.active) return
        if (store == null) store = LocalStore(context.applicationContext)
        store?.saveSession(
            RecordingSnapshot(
                category = cur.category,
                points = cur.points,
                marks = cur.marks,
                paused = cur.paused,
                startedAt = cur.startedAt,
                pausedAccumMs = cur.pausedAccumMs,
                pauseStartedAt = cur.pauseStartedAt,
            )
        )
    }

    private fun distanceOf(points: List<TrackPoint>): Double {
        var d = 0.0
        // Gives 0 for fewer than two points.
        for (i in 1 until points.size) {
            d += TrackEngine.haversineM(points[i-1].lat, points[i-1].lon, points[i].lat, points[i].lon)
        }
        return d
    }

    /** При save точки могут сместиться по индексу; пересчитаем индекс отметки по ближайшему времени. */
    private fun remapMarks(marks: List<TrackMark>, points: List<TrackPoint>): List<TrackMark> {
        if (marks.isEmpty() || points.isEmpty()) return marks
        return marks.map { m ->
            val nearest = if (m.t > 0) points.indices.minByOrNull { abs(points[it].t - m.t) } ?: m.i
                else m.i.coerceIn(0, points.lastIndex)
            m.copy(i = nearest, t = points[nearest].t)
        }
    }
}
