/*
 * Exercises features shared between users: category lists of tracks on the map, showing oneself on
 * the map, SOS calls with chat, group rides with requests, and reports and blocks. Two or three
 * accounts take turns in one MainActivity, with sign-in going straight through the view model's
 * login. switchTo logs the current user out, waits for the user to clear, then signs the next one
 * in. Clicks are sent as semantics OnClick actions after settle, so a tap never lands on a list
 * that is still reloading. Data that would need a dialog's text field is passed to the view model
 * directly.
 */
package com.zalsalin.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.TrackPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Community jobs (J10, J14, J15, reports and blocks) from MainActivity, two accounts against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class CommunityJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val anna = "anna@example.org"
    private val boris = "boris@example.org"

    /**
     * Substring matching finds a label inside a longer text, such as a count or a status line.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = until { shown(text) }
    private fun gone(text: String) = until { !shown(text) }
    /**
     * An OnClick semantics action reaches a node even where something else is drawn on top of it.
     */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Labels can repeat on screen, so tap clicks the first match, and only once the text is
     * visible and the view model's requests have settled.
     */
    private fun tap(text: String) { see(text); settle(); rule.onAllNodesWithText(text).onFirst().click() }
    private fun dock(label: String) { rule.onNodeWithContentDescription(label).click(); settle() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /** Opens the full map with a touch on its button, as a finger would. */
    private fun fullMap() { rule.onNodeWithContentDescription("Открыть карту на весь экран").performClick(); see("на карте · © OpenStreetMap") }

    /**
     * waitForIdle after the user appears lets onboarding be drawn before shown checks for it; when
     * it is absent, the tap is skipped.
     */
    private fun signIn(email: String) {
        vm.login(email, PASSWORD) {}
        until { vm.user.value != null }
        rule.waitForIdle()
        if (shown("Начать")) tap("Начать")
    }

    /**
     * Waiting for the user to clear keeps the next login from overlapping with the logout.
     */
    private fun switchTo(email: String) { vm.logout(); until { vm.user.value == null }; signIn(email) }

    /** Location permission and a last known GPS fix. */
    private fun locate(lat: Double, lon: Double) {
        // The position reaches the app only with fine location granted on the shadow application;
        // simulateLocation then sets a GPS position stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
    }

    // NATIVE: real text widths, so the map card's header is laid out as on a phone
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun communityTracksByCategoryAndMyTracksOverlay() {
        // ADMIN creates and approves both tracks itself, so both are public without a second
        // account.
        account(ADMIN, "Админ")
        signIn(ADMIN)
        // Five points from latitude 55.700 to 55.704 at longitude 37.6 give both tracks real
        // geometry, which the card announces as GPS-геометрия.
        val line = (0..4).map { TrackPoint(55.7 + it * 0.001, 37.6, it * 10L) }
        runBlocking {
            for ((title, cat) in listOf("Серпантин" to "moto_road", "Грунтовка" to "auto_offroad")) {
                val id = vm.api.createTrack(Track(title = title, category = cat, points = line)).getOrThrow()
                vm.api.submitTrack(id).getOrThrow(); vm.api.moderate(id, true).getOrThrow()
            }
        }
        dock("Карта")
        // A category chip filters the list: under Мото · Дорога only Серпантин (moto_road) shows,
        // and Авто · Бездорожье swaps it for Грунтовка (auto_offroad).
        tap("Мото · Дорога"); see("Серпантин"); assertFalse(shown("Грунтовка"))
        tap("Авто · Бездорожье"); see("Грунтовка"); gone("Серпантин")
        // with real geometry the header is at its widest: the full-map button still takes a touch, also at 320dp
        see("GPS-геометрия"); fullMap()
        // setQualifiers narrows the screen to 320dp, and recreate rebuilds the activity so the
        // header is laid out again at that width.
        RuntimeEnvironment.setQualifiers("w320dp-h740dp-xhdpi"); rule.activityRule.scenario.recreate()
        dock("Карта"); see("GPS-геометрия"); fullMap()

        dock("Главная")
        tap("Все мои треки на карте →")
        val delete = hasContentDescription("Удалить трек")
        // Both tracks belong to ADMIN, so the overlay shows two delete buttons; after one deletion
        // one remains on screen and, once the request completes, one on the server.
        until { rule.onAllNodes(delete).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(delete).onFirst().click()
        until { rule.onAllNodes(delete).fetchSemanticsNodes().size == 1 }
        until { runBlocking { vm.api.myTracks().getOrThrow() }.size == 1 }
    }

    @Test fun showMeOnMapNeedsPositionOthersSeeItHidingRemovesIt() {
        account(anna, "Анна"); account(boris, "Борис")
        signIn(anna)
        dock("Карта")
        fullMap()
        // Without a location, showing oneself is refused and showOnMap stays false.
        tap("Показать меня"); see("Нет GPS-координат")
        assertFalse(vm.showOnMap.value)
        locate(55.71, 37.61)
        tap("Показать меня"); see("Я на карте: вкл")

        switchTo(boris)
        dock("Карта")
        // Анна's name on Борис's map proves her position went through the server, not just into
        // her own view model.
        until { rule.onAllNodesWithText("Анна").fetchSemanticsNodes().isNotEmpty() }

        switchTo(anna)
        dock("Карта")
        fullMap()
        tap("Я на карте: вкл"); see("Показать меня")
        // Hiding again must also drop her from the server's mapPeople list, polled through the
        // API.
        until { runBlocking { vm.api.mapPeople().getOrThrow() }.none { it.name == "Анна" } }
    }

    @Test fun sosCreateHelpFromMapChatCloseDelete() {
        account(anna, "Анна"); account(boris, "Борис")
        // locate runs before sign-in, so the SOS carries 55.70, 37.60, which the assertion below
        // compares within 1e-9.
        locate(55.70, 37.60)
        signIn(anna)
        dock("Люди"); tap("SOS")
        type("Что случилось", "Пробил колесо"); tap("Отправить SOS")
        see("Едут помочь: 0")
        assertEquals(55.70, vm.sosList.value.single().lat, 1e-9)

        switchTo(boris)
        dock("Карта")
        fullMap()
        // Only clickable nodes with the SOS text are matched, which picks the entry that opens the
        // call over any plain label with the same words.
        until { rule.onAllNodes(hasText("Пробил колесо") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("Пробил колесо") and hasClickAction()).onFirst().click()
        tap("Могу помочь")
        dock("Люди"); tap("SOS")
        see("Едут помочь: 1")
        // Offering help puts Еду помогать into the SOS chat without anything being typed; a typed
        // message is then sent through the view model.
        until { vm.chat.value.any { it.text == "Еду помогать" } }
        vm.sendChat(vm.sosList.value.single().id, "Буду через 20 минут")
        until { vm.chat.value.any { it.text == "Буду через 20 минут" } }

        switchTo(anna)
        dock("Люди"); tap("SOS")
        see("Едут помочь: 1")
        // Анна loads the chat explicitly, and the reply is matched by both sender name and text.
        vm.loadChat(vm.sosList.value.single().id)
        until { vm.chat.value.any { it.name == "Борис" && it.text == "Буду через 20 минут" } }
        // Помощь пришла closes the first call; a second one is then created and deleted through
        // its confirm dialog, after which the server's sosList(false) holds one entry.
        tap("Помощь пришла"); gone("Пробил колесо")
        vm.createSos("Застрял в грязи", "")
        tap("Удалить"); tap("Да"); gone("Застрял в грязи")
        assertEquals(1, runBlocking { vm.api.sosList(false).getOrThrow() }.size)
    }

    @Test fun ridesCreateEditJoinRequestsChatDelete() {
        account(anna, "Анна"); account(boris, "Борис")
        signIn(anna)
        dock("Люди")
        // The editor and chat dialogs hold text fields, which never let Compose idle under Robolectric: the view model stands in.
        vm.createRide("Покатушки", "", "", 10, "moto_offroad", null, true)
        // An empty date refuses the ride with Нужны название и дата, and nothing is created; the
        // next call supplies a date.
        assertEquals("Нужны название и дата", vm.message.value)
        vm.createRide("Покатушки", "", "2026-10-25 10:00", 10, "moto_offroad", null, true)
        see("Покатушки")
        // updateRide takes the ride from the view model's list and changes its title and date
        // together.
        vm.updateRide(vm.rides.value.single(), "Покатушки у реки", "", "2026-10-26 10:00", 10, "moto_offroad", null, true)
        see("Покатушки у реки")
        // The join mode is switched to requests only and back, and each state shows its own label.
        tap("Только по заявке"); see("По заявке")
        tap("Открыть запись"); see("Свободная запись")
        // Дальняк and Зимник are created with false as the last argument, so they take requests;
        // each wait checks the list has grown by one.
        vm.createRide("Дальняк", "", "2026-11-01 09:00", 10, "auto_road", null, false)
        until { vm.rides.value.size == 2 }
        vm.createRide("Зимник", "", "2026-12-01 09:00", 10, "auto_road", null, false)
        until { vm.rides.value.size == 3 }
        // Before the Авто · Дорога chip is chosen, Дальняк is not shown; after it, Зимник shows
        // and the moto_offroad ride leaves.
        assertFalse(shown("Дальняк"))
        tap("Авто · Дорога"); see("Зимник"); gone("Покатушки у реки")

        switchTo(boris)
        dock("Люди")
        // The first ride is open, so Записаться joins it at once and the button turns into Выйти.
        tap("Записаться"); see("Выйти")
        vm.sendRideChat(vm.rides.value.first().id, "Я в деле")
        until { vm.rideChat.value.any { it.text == "Я в деле" } }
        tap("Выйти"); see("Записаться")
        tap("Авто · Дорога")
        // The two request-only rides offer Подать заявку; the number of Отозвать заявку buttons
        // rises to 1 and then to 2.
        tap("Подать заявку"); until { rule.onAllNodesWithText("Отозвать заявку").fetchSemanticsNodes().size == 1 }
        tap("Подать заявку"); until { rule.onAllNodesWithText("Отозвать заявку").fetchSemanticsNodes().size == 2 }

        switchTo(anna)
        dock("Люди")
        vm.loadRideChat(vm.rides.value.first().id)
        until { vm.rideChat.value.any { it.name == "Борис" && it.text == "Я в деле" } }
        tap("Авто · Дорога")
        // One request is accepted and the other declined, so the rides end with members 1, 2 and 1
        // and no pending requests, in the order the list holds them.
        tap("Заявки (1)"); tap("Принять"); see("Новых заявок нет."); tap("Закрыть")
        tap("Заявки (1)"); tap("Отклонить"); see("Новых заявок нет."); tap("Закрыть")
        until { vm.rides.value.map { it.members.size to it.pendingCount } == listOf(1 to 0, 2 to 0, 1 to 0) }
        tap("Удалить"); tap("Да"); gone("Дальняк")
    }

    // w320dp: the report dialog holds a text field (robolectric#8460)
    @Config(qualifiers = "w320dp-h740dp-xhdpi")
    @Test fun reportingAndBlockingAnAuthorOfRidesAndSos() {
        // Анна authors both a ride and an SOS; Борис reports and blocks her, and ADMIN reads the
        // reports at the end.
        account(anna, "Анна"); account(boris, "Борис"); account(ADMIN, "Админ")
        signIn(anna)
        vm.createRide("Покатушки", "", "2026-10-25 10:00", 10, "moto_offroad", null, true)
        vm.createSos("Пробил колесо", "")
        // Waiting on both lists makes sure the ride and the SOS exist before the switch to Борис.
        until { vm.rides.value.size == 1 && vm.sosList.value.size == 1 }

        switchTo(boris)
        dock("Люди"); see("Покатушки")
        report("Пожаловаться на событие", "Сбор на трассе")
        tap("SOS"); report("Пожаловаться на SOS", "Ложный вызов")
        tap("События")
        // Blocking the author hides both her ride and her SOS; Разблокировать then brings both
        // back.
        tap("Заблокировать"); tap("Да"); gone("Покатушки")
        tap("SOS"); see("Сейчас никто не просит о помощи.")
        tap("Разблокировать")
        tap("События"); see("Покатушки")
        tap("SOS"); see("Пробил колесо")

        switchTo(ADMIN)
        val reports = runBlocking { vm.api.reports().getOrThrow() }
        // The two reports come back in the order they were filed, typed ride and sos, each with
        // its comment.
        assertEquals(listOf("ride" to "Сбор на трассе", "sos" to "Ложный вызов"), reports.map { it.targetType to it.text })
    }

    /** Reports the card's author from its "Пожаловаться" button. */
    private fun report(title: String, text: String) {
        // The dialog title names what is reported; the sent confirmation is awaited before the
        // next step.
        tap("Пожаловаться"); see(title)
        type("Комментарий", text); tap("Отправить жалобу")
        see("Жалоба отправлена модератору")
    }
}
