/*
 * Runs the profile tab, settings, app updates and the moderation screen end to end. Data is seeded
 * through ApiClient as other users, and the UI is driven with semantics clicks. asUser lends the
 * app's LocalStore a user's token for one block and then puts the old one back, so setup requests
 * go out as that user without leaving a session. tap waits for its text and for settle before
 * clicking, and tab picks the last node with a label because the dock is drawn after the screen.
 */
package com.zalsalin.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.AuthResult
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrackMark
import com.zalsalin.app.data.TrackPoint
import com.zalsalin.app.data.TrackStats
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer

/** Profile (J11), settings (J12), app update (J13) and moderation (J16) as a user runs them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AppTest() {
    /**
     * A per-test folder, used as the release directory in the update test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * count returns how many nodes currently carry the text, matched exactly or as a substring.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun shows(text: String) = until { count(text) > 0 }
    /**
     * Dialogs are tapped with scroll false, since their nodes are not in a scrolling list.
     */
    private fun tap(text: String, substring: Boolean = false, scroll: Boolean = true) {
        until { count(text, substring) > 0 }
        settle()
        rule.onAllNodesWithText(text, substring).onFirst().apply { if (scroll) performScrollTo() }.performSemanticsAction(SemanticsActions.OnClick)
    }
    /** A tab of the bottom dock (drawn after the screen, so the last node with its label). */
    private fun tab(label: String) = rule.onAllNodesWithText(label).onLast().performClick()

    /** Signs in through the view model and passes the first-start onboarding. */
    private fun signIn(email: String) {
        // login's callback is ignored; the visible Начать button marks its reply, and onboarded in
        // the store shows the click took effect.
        vm.login(email, PASSWORD) {}
        tap("Начать", scroll = false)
        until { vm.store.onboarded }
    }

    /** [block] through an ApiClient holding [who]'s token, as that user's own phone would send it. */
    private fun <T> asUser(who: AuthResult, block: suspend ApiClient.() -> T): T = runBlocking {
        val store = LocalStore(app)
        val saved = store.token
        store.token = who.token
        try { ApiClient(store).block() } finally { store.token = saved }
    }

    /**
     * Two points 0.01 degrees apart in latitude, distM set to km times 1000, and marks copies of
     * one mark; for example, km 60.0 gives distM 60000.
     */
    private fun route(title: String, category: String, km: Double, marks: Int = 0) = Track(
        title = title, category = category, stats = TrackStats(distM = km * 1000),
        points = listOf(TrackPoint(55.75, 37.62, 0), TrackPoint(55.76, 37.62, 600)),
        marks = List(marks) { TrackMark(1, "Брод") },
    )

    @Test fun profileFollowsOwnTracksAndRidesAndSendsFeedback() {
        val ivan = account("ivan@example.org", "Иван")
        asUser(ivan) {
            createTrack(route("Перевал", "moto_offroad", 60.0, marks = 3)).getOrThrow()
            createTrack(route("Тропа", "hike_trek", 50.0)).getOrThrow()
        }
        asUser(account("olga@example.org", "Ольга")) { createRide("Покатушка", "", "2030-05-01 10:00", 5, "moto_offroad", null, true).getOrThrow() }
        signIn("ivan@example.org")
        tab("Профиль")
        shows("Участник сообщества")
        // An ordinary user sees no Модерация entry.
        assertEquals(0, count("Модерация"))

        until { vm.rides.value.isNotEmpty() }
        // single() fails unless exactly one ride is listed, the one Ольга created.
        vm.joinRide(vm.rides.value.single())
        shows("1/10") // achievements unlocked: «В компании»

        tap("Связь с разработчиком")
        // The message field is matched by its Сообщение text and by accepting text input, which
        // tells it apart from a plain label with that word.
        rule.onNode(hasSetTextAction() and hasText("Сообщение")).performTextInput("Карта тормозит")
        tap("Отправить", scroll = false)
        shows("Сообщение отправлено разработчику")

        // "my tracks" loads the user's tracks from the server into the overlay and the profile
        tap("Показать все мои треки на карте")
        shows("Мои треки")
        until { count("Перевал") >= 2 && count("Тропа") >= 2 }
        // 60 km and 50 km from the two routes add up to 110.
        shows("110") // km
        shows("4/10") // + first route, 100 km, two categories
        shows("3/10") // marks

        vm.logout()
        until { vm.user.value == null }
        // Signed out, sendFeedback answers false through its callback before returning and shows a
        // sign-in prompt.
        var sent: Boolean? = null
        vm.sendFeedback("Ещё вопрос", "") { sent = it }
        assertEquals(false, sent)
        shows("Войдите, чтобы написать разработчику")
    }

    @Test fun settingsPersistAcrossRestartAndTermsOpen() {
        account("ivan@example.org", "Иван")
        signIn("ivan@example.org")
        tab("Профиль")
        tap("Настройки")
        // The first toggle must start on; it is clicked off and saved, and after recreate it reads
        // off while the store holds darkTheme false.
        rule.onAllNodes(isToggleable()).onFirst().assertIsOn().performClick()
        tap("Авто · Дорога")
        tap("Сохранить настройки")
        shows("Настройки сохранены")
        tap("Условия пользования")
        shows("Условия пользования Trail for All")
        // the nine items stand one below another
        val items = (1..9).map { rule.onNodeWithText("$it. ", substring = true).fetchSemanticsNode() }
        // Each item's top must be at or below the previous item's bottom edge, so no two items
        // overlap or share a row.
        assertTrue(items.zipWithNext().all { (above, below) -> below.positionInRoot.y >= above.positionInRoot.y + above.size.height })
        tap("Понятно", scroll = false)
        until { count("Условия пользования Trail for All") == 0 }

        rule.activityRule.scenario.recreate()
        // A fresh LocalStore on the same application reads what was saved before the activity was
        // recreated.
        val store = LocalStore(app)
        assertFalse(store.darkTheme)
        assertEquals("auto_road", store.category)
        tab("Профиль")
        tap("Настройки")
        rule.onAllNodes(isToggleable()).onFirst().assertIsOff()
        shows("Путешествия и трассы")
    }

    @Test fun appUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        account("ivan@example.org", "Иван")
        signIn("ivan@example.org")
        // the same stand-in, now with a release folder (empty at first); update calls need no session
        val dir = tmp.newFolder("release")
        // The running server is stopped first so that the new one, given the release folder, takes
        // its place.
        server.stop()
        val releases = ApiServer(adminEmail = ADMIN, releaseDir = dir).start()
        try {
            tab("Профиль")
            tap("Проверить обновления")
            shows("Установлена последняя версия")
            shows("Проверено · новых версий нет")

            // versionCode 305 and versionName 3.4.0 are what the screen shows as Доступна 3.4.0
            // (305).
            File(dir, "release.json").writeText("""{"versionCode":305,"versionName":"3.4.0","releaseNotes":["Быстрее карта"]}""")
            // 150 000 bytes of a repeating 256-value pattern, compared byte for byte with the
            // downloaded file.
            val apk = File(dir, "app.apk").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
            tap("Проверить обновления")
            shows("Доступна 3.4.0 (305)")
            tab("Главная")
            tap("Доступно обновление 3.4.0")
            tap("Скачать", substring = true)
            until { vm.update.value.downloaded != null }
            assertArrayEquals(apk.readBytes(), vm.update.value.downloaded!!.readBytes())
            // without the "unknown apps" permission its setting opens
            shows("Разрешите установку из Trail for All в настройках")
            // nextStartedActivity returns the next activity intent the app started, here the
            // unknown-apps settings screen.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            // With installs now allowed, a running recording still blocks the install, and no
            // activity is started.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            vm.startRecording("moto_offroad")
            tap("Установить")
            shows("Сначала завершите запись — обновление не должно прерывать GPS")
            assertNull(shadowOf(app).nextStartedActivity)
            vm.discardRecording()
            tap("Установить")
            // Once the recording is discarded, the install goes out as an ACTION_VIEW intent with
            // the package-archive type.
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)

            // dismissed: that version is hidden, on home even after another check finds it
            tap("Скрыть это обновление")
            // After the version is dismissed, a new check still reports it on the profile, but the
            // home screen shows no update banner for it.
            shows("Проверено · новых версий нет")
            tap("Проверить обновления")
            shows("Доступна 3.4.0 (305)")
            tab("Главная")
            shows("Привет, Иван")
            assertEquals(0, count("Доступно обновление 3.4.0"))
        } finally { releases.stop() }
    }

    @Test fun adminModeratesQueueReportsAndFeedback() {
        account(ADMIN, "Админ")
        val ivan = account("ivan@example.org", "Иван")
        // Three tracks are created, but only Перевал and Брод are submitted; Реклама stays
        // unsubmitted and is reported as spam below.
        val (pass, ford, spam) = asUser(ivan) {
            val ids = listOf("Перевал", "Брод", "Реклама").map { createTrack(route(it, "moto_offroad", 10.0)).getOrThrow() }
            submitTrack(ids[0]).getOrThrow(); submitTrack(ids[1]).getOrThrow()
            sendFeedback("Карта тормозит", "@ivan").getOrThrow()
            ids
        }
        // The ride and the SOS ids are read back from the lists, each of which holds exactly one
        // entry.
        val (ride, sos) = asUser(ivan) {
            createRide("Гонка по дворам", "", "2030-05-01 10:00", 5, "moto_road", null, true).getOrThrow()
            createSos("Шутка", "", 55.7, 37.6).getOrThrow()
            rides(null).getOrThrow().single().id to sosList(false).getOrThrow().single().id
        }
        // Ольга files five reports, one each on the ride, the SOS, the Реклама track, Иван himself
        // and the Брод track.
        asUser(account("olga@example.org", "Ольга")) {
            report("ride", ride, "Опасная езда", "").getOrThrow()
            report("sos", sos, "Ложный вызов", "").getOrThrow()
            report("track", spam, "Спам", "").getOrThrow()
            report("user", ivan.user.id, "Оскорбления", "").getOrThrow()
            report("track", ford, "Не тот брод", "").getOrThrow()
        }
        signIn(ADMIN)
        tab("Профиль")
        tap("Модерация")

        shows("Карта тормозит")
        // Marking the feedback as read changes its status to Просмотрено; the server is checked
        // for this at the end.
        tap("Отметить")
        shows("Просмотрено")

        shows("ride: Гонка по дворам")
        shows("sos: Шутка")
        // The queue shrinks from 5 to 0: three deletions remove the ride, the SOS and Реклама,
        // Забанить bans Иван, and Отклонить dismisses the report on Брод.
        tap("Удалить")
        until { vm.reports.value.size == 4 }
        tap("Удалить")
        until { vm.reports.value.size == 3 }
        shows("track: Реклама")
        tap("Удалить")
        until { vm.reports.value.size == 2 }
        tap("Забанить")
        until { vm.reports.value.size == 1 }
        tap("Отклонить")
        until { vm.reports.value.isEmpty() }

        // each resolution reloads the queue in the background: read it once those replies are in
        settle()
        until { vm.pendingTracks.value.size == 2 }
        // The first pending track is approved; it may be pass or ford, so the final check expects
        // the other one to be rejected.
        val approved = vm.pendingTracks.value.first().serverId!!
        tap("Одобрить")
        until { vm.pendingTracks.value.size == 1 }
        tap("Отклонить")
        shows("✅ Очередь пуста")

        runBlocking {
            val api = vm.api
            // Each server-side result is checked: feedback read, ride and SOS gone, spam track
            // deleted, the banned login refused, and one track published while the other is
            // rejected.
            assertTrue(api.feedback().getOrThrow().single().read)
            assertTrue(api.rides(null).getOrThrow().isEmpty() && api.sosList(false).getOrThrow().isEmpty())
            assertEquals("Трек не найден", api.track(spam).exceptionOrNull()?.message)
            assertEquals("Аккаунт заблокирован", api.login("ivan@example.org", PASSWORD).exceptionOrNull()?.message)
            assertEquals("published", api.track(approved).getOrThrow().status)
            assertEquals("rejected", api.track(if (approved == pass) ford else pass).getOrThrow().status)
        }
    }
}
