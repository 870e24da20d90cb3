package com.zalsalin.app.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Обработка трека. Чистые функции JVM:
 *  1. smooth    — удаляем неразумные шумовые точки (телепорт / нереальная скорость), затем
 *                 взвешенное сглаживание позиции (вес 1/accuracy — у шумных точек вес меньше)
 *                 и пересчёт скорости.
 *  2. analyze   — статистика + сложные (долго медленно) / быстрые участки.
 */
object TrackEngine {

    private const val EARTH_R = 6_371_000.0

    /**
     * Great-circle distance in metres on a sphere of radius EARTH_R. Inputs are in degrees.
     */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_R * asin(sqrt(a))
    }

    /** Интервал опроса GPS (мс) по активности и скорости: быстрее на скорости
     *  и на дороге, медленнее в остальных случаях. */
    fun gpsPollIntervalMs(category: String, speedKmh: Double): Long = when {
        // Categories ending in "_road" poll faster. On a road, 90 km/h gives 1000 ms and 50 gives
        // 2000. Off road, 50 gives 2000 and 30 gives 4000.
        category.endsWith("_road") -> when {          // дорога
            speedKmh > 80 -> 1000L
            speedKmh > 40 -> 2000L
            else -> 3000L
        }
        speedKmh > 40 -> 2000L
        else -> 4000L
    }

    /**
     * Fewer than 2 points come back unchanged. Point times are in milliseconds; their differences
     * are turned into seconds, since dist / dt * 3.6 yields km/h.
     */
    fun smooth(points: List<TrackPoint>, window: Int = 5, maxJumpM: Double = 150.0): List<TrackPoint> {
        if (points.size < 2) return points
        // 1) неразумная точка (большой прыжок / нереал. скорость / дрожание) = шум → убрать.
        // The first reference is the first point that passes the same GPS-garbage and accuracy
        // checks as the rest.
        val first = points.indexOfFirst { it.lat.isFinite() && it.lon.isFinite() && !(it.accuracy > 65f) }
        if (first < 0) return emptyList()
        val kept = ArrayList<TrackPoint>(points.size)
        kept += points[first]
        for (i in first + 1 until points.size) {
            val p = points[i]
            // Each point is checked against the last kept point, so a dropped point never becomes
            // the reference.
            val prev = kept.last()
            if (!p.lat.isFinite() || !p.lon.isFinite()) continue              // мусор GPS (NaN/Inf) — шум, не отравляем сглаживание
            if (p.accuracy > 0f && p.accuracy > 65f) continue                 // слабая точность (>65 м) — не доверяем, шум
            val dist = haversineM(prev.lat, prev.lon, p.lat, p.lon)
            // The 0.1 floor also covers equal or backwards timestamps.
            val dt = maxOf(0.1, (p.t - prev.t) / 1000.0)                      // ≥0.1, без деления на 0
            val jump = dist > maxJumpM * 2 && dt < 12
            // For example, 200 m in 3 s is 240 km/h, so that point is dropped.
            val impossible = dist > maxJumpM && dt < 5 && (dist / dt) * 3.6 > 220 // прыжок с нереальной скоростью (>220 км/ч)
            val stuck = dist < 1.2 && dt < 4                                  // дрожание на месте — шум
            val sloppy = prev.accuracy > 35f && dist < prev.accuracy * 0.8    // сдвиг внутри собственной погрешности — шум
            if (jump || impossible || stuck || sloppy) continue
            kept += p
        }
        if (kept.size < 2) return kept

        // 2) сглаживание: взвешенное среднее по окну, вес = 1/accuracy (шумные тают)
        val half = window / 2
        val out = ArrayList<TrackPoint>(kept.size)
        for (i in kept.indices) {
            // With window 5, half is 2 and the window narrows at the ends, so i = 0 averages
            // kept[0..2]. Averages read kept, never out, so smoothed values don't feed later
            // averages.
            val lo = (i - half).coerceAtLeast(0)
            val hi = (i + half).coerceAtMost(kept.size - 1)
            var wSum = 0.0; var latSum = 0.0; var lonSum = 0.0
            for (j in lo..hi) {
                val pj = kept[j]
                // Unknown accuracy (0 or negative) counts as 20 m, giving weight 0.05, while a 5 m
                // point weighs 0.2.
                val acc = if (pj.accuracy > 0) pj.accuracy else 20f
                // The floor keeps every weight positive, so wSum is never zero.
                val w = (1.0 / acc).coerceAtLeast(0.002)
                wSum += w; latSum += pj.lat * w; lonSum += pj.lon * w
            }
            out += kept[i].copy(lat = latSum / wSum, lon = lonSum / wSum)
        }
        // пересчитать скорость по сглаженным позициям
        for (i in 1 until out.size) {
            // out[0] keeps its incoming speed. Only later points are recomputed.
            val dist = haversineM(out[i - 1].lat, out[i - 1].lon, out[i].lat, out[i].lon)
            val dt = maxOf(0.1, (out[i].t - out[i - 1].t) / 1000.0)
            // Rounded to 0.1 km/h: 12.34 becomes 12.3.
            out[i] = out[i].copy(speed = (dist / dt * 3.6 * 10).roundToLong() / 10.0)
        }
        return out
    }

    /**
     * @param slowKmh   «стоял/медленно» до этой скорости (км/ч)
     * @param slowSec   …не меньше стольких секунд = сложный/застрявший участок
     * @param fastK     «высокая» = выше fastK × средней скорости
     */
    fun analyze(
        points: List<TrackPoint>,
        slowKmh: Double = 5.0,
        slowSec: Double = 25.0,
        fastK: Double = 1.3,
    ): Pair<List<TrackSegment>, TrackStats> {
        // Fewer than 3 points give no segments and zeroed stats.
        if (points.size < 3) return emptyList<TrackSegment>() to TrackStats()
        val speeds = points.map { it.speed }
        val avg = speeds.average()
        val top = speeds.maxOrNull() ?: 0.0
        var dist = 0.0
        for (i in 1 until points.size) dist += haversineM(points[i - 1].lat, points[i - 1].lon, points[i].lat, points[i].lon)
        val time = ((points.last().t - points.first().t) / 1000.0).coerceAtLeast(0.0)
        val stats = TrackStats(round1(avg), round1(top), round1(dist), round1(time))

        val segs = mutableListOf<TrackSegment>()
        // Сложные: непрерывно медленно (<slowKmh) не меньше slowSec
        var start: Int? = null; var startT = 0L
        for (i in points.indices) {
            val p = points[i]
            val slow = p.speed < slowKmh
            if (slow) {
                if (start == null) { start = i; startT = p.t }
            } else {
                if (start != null) {
                    // A slow run ends at the first non-slow point, which becomes toI. It counts
                    // only if it lasts slowSec and spans at least 2 indices.
                    val dur = (p.t - startT) / 1000.0
                    if (dur >= slowSec && i - start >= 2)
                        segs += TrackSegment(start, i, "hard", "Авто: долго медленно — сложный участок, осторожно")
                    start = null
                }
            }
        }
        // A slow run still open at the end is closed at the last point, with the same checks.
        start?.let { s ->
            if (points.size - 1 - s >= 2 && (points.last().t - startT) / 1000.0 >= slowSec)
                segs += TrackSegment(s, points.size - 1, "hard", "Авто: долго медленно — сложный участок, осторожно")
        }
        // Быстрые: выше fastK × средней, держится ≥2 точки.
        // Порог должен быть выше 8 км/ч — иначе «быстрые» участки не размечаются.
        val fastThr = avg * fastK
        // For example, an average of 10 km/h gives 13, so fast marking runs. An average of 6 gives
        // 7.8, so nothing is marked.
        if (fastThr > 8.0) {
            var fastStart: Int? = null
            for (i in points.indices) {
                if (points[i].speed > fastThr) { if (fastStart == null) fastStart = i }
                else {
                    // Fast runs need only 2 indices. Their duration is not checked.
                    if (fastStart != null && i - fastStart >= 2) segs += TrackSegment(fastStart, i, "fast", "Авто: скорость выше средней — скоростной участок")
                    fastStart = null
                }
            }
            fastStart?.let { if (points.size - 1 - it >= 2) segs += TrackSegment(it, points.size - 1, "fast", "Авто: скорость выше средней — скоростной участок") }
        }
        return segs to stats
    }

    fun stats(points: List<TrackPoint>): TrackStats {
        // One point gives zero distance and zero time.
        if (points.isEmpty()) return TrackStats()
        var dist = 0.0
        for (i in 1 until points.size) dist += haversineM(points[i - 1].lat, points[i - 1].lon, points[i].lat, points[i].lon)
        val speeds = points.map { it.speed }
        return TrackStats(
            round1(speeds.average()),
            round1(speeds.maxOrNull() ?: 0.0),
            round1(dist),
            round1(((points.last().t - points.first().t) / 1000.0).coerceAtLeast(0.0)),
        )
    }

    private fun round1(v: Double) = (v * 10).roundToLong() / 10.0
}
