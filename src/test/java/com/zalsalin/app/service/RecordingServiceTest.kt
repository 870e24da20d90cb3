/*
 * Runs RecordingService the way the app drives it. Each RecordingManager call starts an intent,
 * deliver hands it to one shared service instance, and fix pushes GPS positions through the shadow
 * LocationManager, then idles the main looper so the listener runs. The tests check the finished
 * track in LocalStore, recovery from a saved snapshot after the process dies, and the errors shown
 * for a denied permission or a disabled GPS. setUp resets the manager and grants fine location
 * before every test.
 */
package com.zalsalin.app.service

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.zalsalin.app.ZalsaLinApp
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.RecordingManager
import com.zalsalin.app.data.resetRecordingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The recording job as the app joins it: RecordingManager's intents drive RecordingService. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(LocationManager::class.java)!!
    private val t0 = System.currentTimeMillis()
    private var service: ServiceController<RecordingService>? = null

    @Before
    fun setUp() {
        resetRecordingManager()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Hands the intent RecordingManager just started to the service, as the system would. */
    private fun deliver() {
        // The intent is queued by the RecordingManager call just before, so no waiting is needed
        // here.
        val intent = shadowOf(app).nextStartedService
        // The service is created only on the first delivery; later intents reuse the same
        // instance.
        val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create()
        service = controller
        controller.get().onStartCommand(intent, 0, 0)
    }

    /** GPS fix number [i] (4 s apart, the slowest poll interval), [north] metres north, at [speedMs]. */
    private fun fix(i: Int, north: Double, speedMs: Float) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing by 111195 turns metres into degrees of latitude.
            latitude = 55.75 + north / 111_195.0; longitude = 37.62
            // The index sets both clocks, so the caller must pass rising values of i for the times
            // to move forward.
            time = t0 + i * 4000L; elapsedRealtimeNanos = (i + 1) * 4_000_000_000L
            speed = speedMs; accuracy = 5f
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsPausesMarksAndStoresTrack() {
        RecordingManager.start(app, "moto_offroad")
        deliver()
        assertEquals(ZalsaLinApp.CHANNEL_RECORDING, shadowOf(service!!.get()).lastForegroundNotification.channelId)
        for (i in 0..5) fix(i, i * 40.0, 10f)
        // All six fixes at 10 m/s, 40 m apart, are kept.
        assertEquals(6, RecordingManager.state.value.points.size)

        RecordingManager.pause(app); deliver()
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        RecordingManager.resume(app); deliver()
        RecordingManager.addMark(app, "Брод"); deliver()
        // Fixes 6 to 20 are 100 m apart at 25 m/s, with the first of them 100 m past the last fix
        // before the pause.
        for (i in 6..20) fix(i, 200.0 + (i - 5) * 100.0, 25f)

        // finish returns the track and sends the stop intent checked next.
        val track = RecordingManager.finish(app)!!
        val stopped = shadowOf(app).nextStoppedService
        assertEquals(RecordingService::class.java.name, stopped.component!!.className)
        service!!.destroy()
        // Once destroyed, the service holds no GPS requests.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        val stored = LocalStore(app).loadTracks().single()
        assertEquals(track.localId, stored.localId)
        assertEquals(21, stored.points.size)
        assertEquals(1600.0, stored.stats.distM, 150.0)
        // Fixes at 25 m/s are 90 km/h, so the maximum passes 60.
        assertTrue(stored.stats.max > 60.0)
        assertTrue(stored.segments.any { it.kind == "fast" })
        assertEquals("Брод", stored.marks.single().text)
        // The mark was added after six points, so it attaches to index 5, the last point before
        // it.
        assertEquals(5, stored.marks.single().i)
        // A finished recording leaves no session behind to restore.
        assertNull(LocalStore(app).loadSession())
    }

    @Test
    fun restoresAfterProcessDeathFromSnapshot() {
        RecordingManager.start(app, "hike_walk")
        deliver()
        for (i in 0..4) fix(i, i * 40.0, 10f)
        // The process dies: the service goes and the in-memory state with it.
        service!!.destroy(); service = null
        // Both the service and the manager's state are cleared, and the only place left to restore
        // from is LocalStore.
        resetRecordingManager()

        RecordingManager.ensureLoaded(app)
        val restored = RecordingManager.state.value
        // Both active and restored are set after ensureLoaded.
        assertTrue(restored.active && restored.restored)
        // All five fixes were saved in the snapshot.
        assertEquals(5, restored.points.size)

        // restore starts the service again, which is why deliver follows.
        RecordingManager.restore(app)
        deliver()
        for (i in 5..7) fix(i, i * 40.0, 10f)
        RecordingManager.finish(app)
        val stored = LocalStore(app).loadTracks().single()
        assertEquals("hike_walk", stored.category)
        // Eight points means the five from before the restart and the three added after it.
        assertEquals(8, stored.points.size)
    }

    @Test
    fun reportsMissingPermissionAndDisabledGps() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        RecordingManager.start(app, "moto_road")
        deliver()
        // With the permission denied, an error is set and no GPS request is made.
        assertNotNull(RecordingManager.state.value.gpsError)
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        // clearError empties the permission error so the GPS message below is the only one left.
        RecordingManager.clearError()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        RecordingManager.restore(app)
        deliver()
        assertEquals("GPS выключен — включите геолокацию", RecordingManager.state.value.gpsError)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Idling lets the service see that the provider is enabled again, which clears the error.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(RecordingManager.state.value.gpsError)
    }
}
