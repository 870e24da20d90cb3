/*
 * Tests the recording rules without the service. RecordingManager.addPoint filters raw fixes,
 * TrackEngine smooths and analyses points, and LocalStore round-trips tracks and recording
 * snapshots. RecordingManager keeps process-wide state, so every test resets it first through
 * resetRecordingManager, which the service tests share. Positions are built in metres north of a
 * fixed latitude, and times in milliseconds from a fixed start.
 */
package com.zalsalin.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** RecordingManager is a process-wide object: a fresh test (or a dead process) starts it empty. */
@Suppress("UNCHECKED_CAST")
fun resetRecordingManager() {
    // Reflection reaches the object's private static fields _state and store, which are not
    // reachable otherwise.
    val cls = RecordingManager::class.java
    (cls.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<RecordingState>).value = RecordingState()
    // The store field is set back to null.
    cls.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
}

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val t0 = 1_700_000_000_000L
    private val lat0 = 55.75
    /**
     * Turns metres north into latitude at 111195 m per degree, so 10.0 gives 55.75009.
     */
    private fun north(m: Double) = lat0 + m / 111_195.0

    @Before
    fun setUp() = resetRecordingManager()

    @Test
    fun addPointFiltersFixes() {
        // Nothing is counted until the recording has been started.
        RecordingManager.start(app, "moto_offroad")
        fun add(m: Double, speed: Double, acc: Float, t: Long, lat: Double = north(m)) =
            RecordingManager.addPoint(app, lat, 37.62, speed, acc, t)
        fun n() = RecordingManager.state.value.points.size

        add(0.0, 0.0, 50f, t0)                   // first fix needs accuracy <= 45 m
        add(0.0, 0.0, 0f, t0)                    // unknown accuracy
        add(0.0, 0.0, 5f, t0, lat = Double.NaN)  // not a number
        add(0.0, 0.0, 5f, t0, lat = 89.0)        // out of range
        assertEquals(0, n())
        add(0.0, 0.0, 10f, t0)
        assertEquals(1, n())
        add(10.0, 36.0, 5f, t0)                  // same time
        add(400.0, 36.0, 5f, t0 + 10_000)        // jump over 300 m
        add(70.0, 36.0, 5f, t0 + 1_000)          // 252 km/h
        add(5.0, 0.0, 30f, t0 + 2_000)           // coarse jitter
        add(10.0, 36.0, 70f, t0 + 3_000)         // accuracy over 65 m
        assertEquals(1, n())
        add(3.0, 0.0, 5f, t0 + 4_000)            // standing: status only
        assertEquals(1, n())
        // A standing fix adds no point, but it still updates lastFixAt.
        assertEquals(t0 + 4_000, RecordingManager.state.value.lastFixAt)
        add(10.0, 36.0, 15f, t0 + 5_000)         // accepted, smoothed with weight 0.78
        assertEquals(2, n())
        // The move is 10 m, and the smoothing weight 0.78 gives 10 × 0.78 = 7.8 m of distance.
        assertEquals(7.8, RecordingManager.state.value.distanceM, 0.1)
        RecordingManager.pause(app)
        add(30.0, 36.0, 5f, t0 + 6_000)
        // Fixes sent while paused add no points.
        assertEquals(2, n())
        RecordingManager.resume(app)                // moved 500 m while paused: taken, 60 s later
        add(500.0, 36.0, 5f, t0 + 66_000)
        assertEquals(3, n())
    }

    @Test
    fun smoothDropsNoiseAndAnalyzeFindsSegmentsInSeconds() {
        // 10 m every second (36 km/h) with one teleport 500 m away in between.
        val line = (0..8).map { TrackPoint(north(it * 10.0), 37.62, t0 + it * 1000L, accuracy = 5f) }
        // The jump is inserted at 3.5 s, between the fourth and fifth regular points.
        val noisy = line.take(4) + TrackPoint(north(530.0), 37.62, t0 + 3_500, accuracy = 5f) + line.drop(4)
        val smoothed = TrackEngine.smooth(noisy)
        // Only the teleport is removed; every regular timestamp is kept, in order.
        assertEquals(line.map { it.t }, smoothed.map { it.t })
        // Speed is in km/h: 10 m in 1 s is 36 km/h.
        assertEquals(36.0, smoothed[4].speed, 0.5)
        // A first fix too coarse to trust is dropped, not kept as the reference for the rest.
        val coarseFirst = listOf(TrackPoint(north(-5.0), 37.62, t0 - 1000, accuracy = 80f)) + line
        assertEquals(line.map { it.t }, TrackEngine.smooth(coarseFirst).map { it.t })

        // 3 fast points, 30 s crawling at 2 km/h, 3 fast points; one second apart.
        val speeds = List(3) { 30.0 } + List(30) { 2.0 } + List(3) { 30.0 }
        // Each point is 5 m further north than the one before and one second later, with the speed
        // taken from the list.
        val pts = speeds.mapIndexed { i, v -> TrackPoint(north(i * 5.0), 37.62, t0 + i * 1000L, v) }
        val (segs, stats) = TrackEngine.analyze(pts)
        // 36 points one second apart give 35 s, and 35 gaps of 5 m give 175 m.
        assertEquals(35.0, stats.durS, 0.0)
        assertEquals(175.0, stats.distM, 1.0)
        // The crawl occupies indices 3 to 32, and the hard segment runs from 3 to 33. The note is
        // copied from the result, so its text is not checked.
        assertEquals(TrackSegment(3, 33, "hard", segs.first { it.kind == "hard" }.note), segs.first { it.kind == "hard" })
        assertTrue(segs.any { it.kind == "fast" && it.fromI == 0 })
        // Too short to be anything.
        assertEquals(emptyList<TrackSegment>() to TrackStats(), TrackEngine.analyze(pts.take(2)))
    }

    @Test
    fun localStoreRoundTripsTracksAndSession() {
        val store = LocalStore(app)
        val pts = listOf(TrackPoint(lat0, 37.62, t0, 12.5, 4.5f), TrackPoint(north(20.0), 37.62, t0 + 2000, 36.0, 8f))
        val track = Track(
            serverId = 7, title = "Лесная", category = "hike_trek", tags = listOf("лес"), points = pts,
            segments = listOf(TrackSegment(0, 1, "fast", "быстро")), marks = listOf(TrackMark(1, "Вода", t0 + 2000)),
            stats = TrackStats(24.3, 36.0, 20.0, 2.0), status = "published", created = 1_700_000_000, pointsN = 2,
            bookmarked = true,
        )
        store.saveTracks(listOf(track))
        // A new LocalStore reads the list back equal in every field, so all of it must have been
        // written out.
        assertEquals(listOf(track), LocalStore(app).loadTracks())

        val snap = RecordingSnapshot("auto_road", pts, track.marks, paused = true, startedAt = t0, savedAt = t0 + 5)
        store.saveSession(snap)
        // The snapshot, including paused and savedAt, comes back equal.
        assertEquals(snap, store.loadSession())
        store.clearSession()
        assertNull(store.loadSession())

        // The store must tolerate a broken file: it writes invalid JSON over tracks.json.
        File(app.filesDir, "tracks.json").writeText("{not json")
        // loadTracks gives an empty list rather than throwing.
        assertEquals(emptyList<Track>(), store.loadTracks())
    }
}
