/*
 * Drives the track screens end to end under Robolectric. Accounts and published tracks are set up
 * directly through ApiClient; the test then taps through the UI and checks the screen, LocalStore
 * or the server. Recording needs the helpers in a fixed order: grantLocation first, then deliver
 * after every button that sends an intent to RecordingService, then fix to push GPS positions
 * through the shadow LocationManager. The service controller and the fix counter are shared by
 * those helpers for the length of one test, and ride resets the controller when a recording ends.
 */
package com.zalsalin.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.AuthResult
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrackMark
import com.zalsalin.app.data.TrackPoint
import com.zalsalin.app.data.TrackStats
import com.zalsalin.app.service.RecordingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Track jobs (J6–J9) from MainActivity: feed, recording, summary, track detail. */
@RunWith(RobolectricTestRunner::class)
// w320dp: wider windows make a dialog with a text field loop forever under Robolectric (robolectric#8460)
@Config(qualifiers = "w320dp-h2000dp")
class TrackJobsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this LocationManager is where fix injects positions and where the tests read
     * the active GPS requests.
     */
    private val lm = app.getSystemService(LocationManager::class.java)!!
    /**
     * Kept between deliver calls so that pause, resume and mark intents reach the same service
     * instance. It is null until the first start, and ride sets it back to null after destroying
     * the service.
     */
    private var service: ServiceController<RecordingService>? = null
    /**
     * Gives every fix its own index, so time and elapsedRealtimeNanos keep growing across calls,
     * including across the two rides of one test.
     */
    private var fixes = 0
    private val t0 = System.currentTimeMillis()

    /** Runs [block] with another user's session on the app's ApiClient, then puts the app's own token back. */
    private fun <T> asUser(auth: AuthResult, block: suspend ApiClient.() -> T): T = runBlocking {
        // The token is read before it is swapped so that it can be put back afterwards.
        val store = LocalStore(app); val own = store.token
        store.token = auth.token
        // A new ApiClient is built after the token is set so that its calls carry the other user's
        // session. The finally block restores the token even when a getOrThrow inside the block
        // throws.
        try { ApiClient(store).block() } finally { store.token = own }
    }

    /** A track [owner] creates and submits, and the admin approves. */
    private fun published(owner: AuthResult, admin: AuthResult, title: String, category: String): Long {
        // Six points are built: latitude steps of 0.001° from 55.750 to 55.755, one minute apart,
        // so the times run from 0 to 300000 ms.
        val points = (0..5).map { TrackPoint(55.75 + it * 0.001, 37.62, it * 60_000L, 6.7, 5f) }
        val track = Track(title = title, category = category, descr = "Тропа вдоль ручья", points = points,
            marks = listOf(TrackMark(2, "Брод")), stats = TrackStats(6.7, 9.0, 556.0, 300.0))
        // createTrack returns the server id, and submitTrack is called with it. A failure at
        // either step throws here and fails the test.
        val id = asUser(owner) { createTrack(track).getOrThrow().also { submitTrack(it).getOrThrow() } }
        // The approval uses the admin session, which makes the track visible in other users'
        // feeds.
        asUser(admin) { moderate(id, true).getOrThrow() }
        return id
    }

    /** Signs in through the app's view model and passes the first-start onboarding. */
    private fun signIn(email: String, name: String): AuthResult {
        val auth = account(email, name)
        // The callback is empty because the wait below watches the screen instead. "Начать" is the
        // onboarding button, and "Записать маршрут" shows that the home screen has been reached.
        vm.login(email, PASSWORD) {}
        until { rule.onAllNodesWithText("Начать").fetchSemanticsNodes().isNotEmpty() }
        tap("Начать")
        until { rule.onAllNodesWithText("Записать маршрут").fetchSemanticsNodes().isNotEmpty() }
        return auth
    }

    /**
     * Returns a boolean rather than asserting, so it can be used inside until and in negative
     * checks.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The scroll is wrapped in runCatching because performScrollTo fails on nodes that are not
     * inside a scrollable container. The click itself still needs exactly one node with that text.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Replaces the whole content of the field, not appending to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()

    /** Hands the intent the app just started to RecordingService, as the system would. */
    private fun deliver() {
        // the permission result comes back through the main looper, which waitUntil alone doesn't run
        until { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedService() != null }
        // peekNextStartedService in the loop leaves the intent queued. This call then takes it off
        // the queue, so the next deliver sees the next intent.
        val intent = shadowOf(app).nextStartedService!!
        // The service is created only once per recording, and later intents go to the same
        // instance through onStartCommand.
        val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
        controller.get().onStartCommand(intent, 0, 0)
    }

    /** A GPS fix [north] metres north of the start at [speedMs], 4 s after the previous one. */
    private fun fix(north: Double, speedMs: Float) {
        // Post-increment: the first fix gets index 0.
        val i = fixes++
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing by 111195 turns metres into degrees of latitude, so a north of 100.0 adds
            // about 0.000899°.
            latitude = 55.70 + north / 111_195.0; longitude = 37.50
            // elapsedRealtimeNanos uses i + 1, so the first fix is at 4 s rather than 0, and each
            // later fix is 4 s after the one before.
            time = t0 + i * 4000L; elapsedRealtimeNanos = (i + 1) * 4_000_000_000L
            speed = speedMs; accuracy = 5f
        })
        // Idling runs the location listener before the next fix or check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * POST_NOTIFICATIONS is granted along with the location permissions.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /** From the record screen: start, [n] fixes 100 m apart, finish; the service is stopped. */
    private fun ride(n: Int) {
        // Each fix is 100 m north of the last at 25 m/s. With n = 8 the positions run from 0 to
        // 700 m.
        tap("Начать запись"); deliver()
        repeat(n) { fix(it * 100.0, 25f) }
        tap("Завершить")
        // Finishing must issue a stop for RecordingService specifically; nextStoppedService also
        // removes that stop from the queue.
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The service is destroyed and the controller dropped so that the next ride builds a fresh
        // service.
        service!!.destroy(); service = null
        until { shown("Маршрут записан") }
    }

    @Test fun homeFeedByCategoryAndOffline() {
        val boris = account("boris@example.org", "Борис"); val admin = account(ADMIN, "Админ")
        // Two tracks in different categories, so each feed can be told apart by which title it
        // shows.
        published(boris, admin, "Лесная петля", "moto_offroad")
        published(boris, admin, "Парк у реки", "hike_walk")
        signIn("rina@example.org", "Рина")
        until { shown("Лесная петля") }
        // At sign-in, only the moto_offroad track is listed.
        assertTrue(!shown("Парк у реки"))

        // another category reloads the feed
        tap(HIKE_TILE)
        // Returning to the home tab after choosing the tile is what brings up the reloaded feed.
        tap("Главная")
        until { shown("Парк у реки") }
        assertTrue(!shown("Лесная петля"))

        // kept for offline from its page, then the server goes away
        tap("Парк у реки")
        tap("В офлайн")
        // "В офлайн" keeps a local copy with bookmarked set, and it is the only track in
        // LocalStore.
        assertTrue(LocalStore(app).loadTracks().single().bookmarked)
        back()
        // With the server stopped, tapping the tile again makes the reload fail, which brings up
        // the offline banner.
        server.stop()
        tap(HIKE_TILE)
        until { shown("Офлайн: показываем сохранённые треки") }
        // The feed falls back to the saved copy alone.
        assertEquals(listOf("Парк у реки"), vm.publicTracks.value.map { it.title })
    }

    @Test fun recordsFromRecordScreen() {
        signIn("rina@example.org", "Рина")
        grantLocation()
        tap("Записать маршрут")
        tap("Начать запись")
        deliver()
        // The service must already be in the foreground on its recording channel after the first
        // start intent.
        assertEquals(ZalsaLinApp.CHANNEL_RECORDING, shadowOf(service!!.get()).lastForegroundNotification.channelId)
        // Six fixes 40 m apart at 10 m/s, north from 0 to 200 m.
        for (i in 0..5) fix(i * 40.0, 10f)
        until { shown("6 точек") }

        tap("Пауза"); deliver()
        // Pausing removes every GPS request, so no fixes are sent while paused.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        tap("Продолжить"); deliver()
        // Selecting the "Брод" chip first makes it the text of the mark.
        tap("Брод")
        tap("Поставить отметку"); deliver()
        // After resuming, the positions go from 300 to 1700 m north in 100 m steps. The test sends
        // no fixes during the pause.
        for (i in 6..20) fix(200.0 + (i - 5) * 100.0, 25f)
        // The counter reads 21 because the 6 points before the pause and the 15 after it are all
        // kept.
        until { shown("21 точек") }

        tap("Завершить")
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        until { shown("Маршрут записан") }
        val track = vm.recording.value.finished!!
        // The fixes span 1700 m from first to last, and the check accepts anything between 1450
        // and 1750 m.
        assertEquals(1600.0, track.stats.distM, 150.0)
        // 100 m between fixes 4 s apart: 90 km/h at the top
        assertTrue(shown("1.6 км") && shown("90 км/ч"))
        assertEquals("Брод", track.marks.single().text)
    }

    @Test fun summarySavesDraftOrPublishesWithAttempt() {
        val boris = account("boris@example.org", "Борис"); val admin = account(ADMIN, "Админ")
        val refId = published(boris, admin, "Лесная петля", "moto_offroad")
        signIn("rina@example.org", "Рина")
        grantLocation()

        // a phone draft
        tap("Записать маршрут")
        // Eight fixes, ending on the summary screen.
        ride(8)
        type("Название", "Утренний круг")
        // isToggleable must match exactly one node on the summary screen.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        tap("Сохранить черновик")
        until { shown("Записать маршрут") }
        val draft = LocalStore(app).loadTracks().single()
        // The draft stays on the phone: its status is "draft" and it has no server id.
        assertEquals("Утренний круг" to "draft", draft.title to draft.status)
        assertNull(draft.serverId)

        // a ride with the published track as reference, sent to the community
        until { shown("Лесная петля") }
        tap("Лесная петля")
        // Starting from the published track's page opens the record screen with that track as the
        // reference, as the banner checked next shows.
        tap("Ехать по этому треку")
        until { shown("Заезд по треку «Лесная петля»") }
        ride(8)
        type("Название", "Карьер по эталону")
        tap("Сохранить и отправить")
        until { shown("Записать маршрут") }
        val sent = LocalStore(app).loadTracks().first { it.title == "Карьер по эталону" }
        // "Сохранить и отправить" uploads and submits the track, so the local copy is pending.
        assertEquals("pending", sent.status)
        val pending = asUser(admin) { tracks(null, "", "pending").getOrThrow() }
        // The admin's pending list holds exactly this ride and nothing else.
        assertEquals(listOf(sent.serverId), pending.map { it.serverId })

        // the reference track's page lists the attempt; the admin approves the ride: it shows in the feed
        tap("Лесная петля")
        // Waits until the attempt list with the rider's name has loaded.
        until { shown("Рина") }
        assertEquals(refId, vm.selectedTrack.value?.serverId)
        // The only attempt recorded has the ride's duration.
        assertEquals(listOf(sent.stats.durS), vm.attempts.value.map { it.durS })
        back()
        asUser(admin) { moderate(sent.serverId!!, true).getOrThrow() }
        // The feed is reloaded after the approval by tapping the tile and then returning to the
        // home tab.
        tap(MOTO_TILE)
        tap("Главная")
        until { vm.publicTracks.value.any { it.title == "Карьер по эталону" } }
    }

    @Test fun trackDetailActions() {
        val boris = account("boris@example.org", "Борис"); val admin = account(ADMIN, "Админ")
        val id = published(boris, admin, "Лесная петля", "moto_offroad")
        signIn("rina@example.org", "Рина")

        // another user's track: details from the server, like, report
        until { shown("Лесная петля") }
        tap("Лесная петля")
        // The description and the mark are checked only after the geometry banner is gone.
        until { !shown(GEOMETRY_LOADING) }
        assertTrue(shown("Тропа вдоль ручья") && shown("Брод"))
        tap("Нравится")
        until { vm.selectedTrack.value?.likes == 1 }
        // The like is checked from the owner's session as well, so it is known to be stored on the
        // server and not only on screen.
        assertEquals(1, asUser(boris) { track(id).getOrThrow().likes })
        tap("Пожаловаться на трек")
        type("Комментарий", "Тропа закрыта")
        // Clicked without tap, so no scroll is attempted on the button.
        rule.onNodeWithText("Отправить жалобу").performClick()
        // Waits until the admin's report list has one aimed at this track.
        until { asUser(admin) { reports().getOrThrow() }.any { it.targetId == id } }
        back()

        // an own phone draft: send for review, edit, delete
        vm.store.upsertTrack(Track(title = "Вечерний круг", points = (0..3).map { TrackPoint(55.8 + it * 0.001, 37.6, it * 60_000L) }))
        vm.refreshLocal()
        until { shown("Вечерний круг") }
        tap("Вечерний круг")
        tap("Опубликовать трек")
        until { shown("Трек уже на проверке у администратора.") }
        // Publishing gives the local draft a server id, which the checks below use to query the
        // server.
        val serverId = vm.selectedTrack.value!!.serverId!!
        assertEquals("pending", runBlocking { vm.api.track(serverId).getOrThrow() }.status)

        tap("Редактировать трек")
        type("Название", "Круг у озера")
        type("Описание", "Закат над водой")
        type("Теги через запятую", "озеро, закат")
        // Picking this chip stores weather "rain1" on the server, as the check below shows.
        rule.onNodeWithText("Дождь · лёгкий").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        // Waiting for "Сохранить" to disappear shows that the editor has closed after the save.
        until { shown("Круг у озера") && !shown("Сохранить") }
        val edited = runBlocking { vm.api.track(serverId).getOrThrow() }
        assertEquals(listOf("Круг у озера", "Закат над водой", "rain1"), listOf(edited.title, edited.descr, edited.weather))
        // The tag text "озеро, закат" is split on the comma, with the space trimmed.
        assertEquals(listOf("озеро", "закат"), edited.tags)

        tap("Удалить трек")
        // Confirms the delete dialog, which calls for a second click after "Удалить трек".
        rule.onNodeWithText("Удалить").performClick()
        until { LocalStore(app).loadTracks().none { it.serverId == serverId } }
        // The local copy is gone, and a fetch of the server id then fails.
        until { runBlocking { vm.api.track(serverId) }.isFailure }
    }

    companion object {
        // the category tiles on the home screen, found by their subtitles
        const val HIKE_TILE = "Парки, тропы, город"
        const val MOTO_TILE = "Грязь, колея, брод"
        /**
         * The banner text the detail page shows while the geometry is still being fetched.
         */
        const val GEOMETRY_LOADING = "Геометрия трека загружается с сервера. Если связи нет — доступны только сохранённые копии."
    }
}
