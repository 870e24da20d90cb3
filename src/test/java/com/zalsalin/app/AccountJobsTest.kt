/*
 * Drives MainActivity's account screens as a user would: fields are found by their label text,
 * buttons by their caption, and results are checked on screen, in the view model or on the server.
 * Each test starts signed out. The server from AppTest records every e-mail code it sends, and the
 * tests read these back with lastCode to finish registration or a password reset. Every helper
 * scrolls before it acts, so nodes below the fold are reachable. seen and until poll with
 * AppTest's ten-second wait instead of asserting at once, because replies arrive asynchronously.
 */
package com.zalsalin.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Account jobs (J2–J5, J11 delete) from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
class AccountJobsTest : AppTest() {

    /**
     * Registration is tried twice: first with the terms unticked, which must be refused locally,
     * then with them ticked, which must send a code and end signed in.
     */
    @Test fun registerNeedsTermsThenCodeSignsIn() {
        click("Регистрация")
        type("Имя", "Анна Лесная"); type("Email", USER); type("Телефон", "+79991112233"); type("Пароль", PASSWORD)
        // without the terms ticked the form says so and nothing is sent
        click("Получить код на email")
        seen("Примите условия пользования")
        // No code is recorded for USER, which shows that the refused form made no request at all.
        assertNull(server.lastCode(USER))
        // Index 1 picks the second toggleable node on the registration form; the test relies on
        // the terms checkbox being that one.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        click("Получить код на email")
        seen("Код из письма")
        // The code comes straight from the server's record for USER, so no mailbox is involved.
        type("Код из письма", server.lastCode(USER)!!)
        click("Подтвердить регистрацию")
        // Waiting on the view model's user, not on the screen, proves the confirmation itself
        // signed the new account in; the onboarding question then follows as for any first
        // sign-in.
        until { vm.user.value?.name == "Анна Лесная" }
        seen("С чего начинаешь?")
    }

    /**
     * publishTrack runs before the user's account exists, so the feed already holds an approved
     * hike_trek track when onboarding picks that category.
     */
    @Test fun firstSignInOnboardingSetsCategoryAndReloadsFeed() {
        publishTrack("Озёрная тропа", "hike_trek")
        account(USER, "Анна")
        signIn(USER, PASSWORD)
        seen("С чего начинаешь?")
        // Choosing Пешком and then Треккинг is expected to end in the category key hike_trek,
        // which the store is checked for below.
        rule.onNodeWithText("Пешком").performClick()
        rule.onNodeWithText("Треккинг").performClick()
        rule.onNodeWithText("Начать").performClick()
        // The feed shows the track only once the category is applied and the list reloaded, so
        // this one wait covers both.
        until { vm.publicTracks.value.any { it.title == "Озёрная тропа" } }
        assertEquals("hike_trek", vm.store.category)
        // not shown again, also after the activity is recreated
        rule.activityRule.scenario.recreate()
        seen("Привет, Анна")
        // fetchSemanticsNodes gives an empty list when nothing matches, so this asserts the
        // question is absent without waiting for it.
        assertTrue(rule.onAllNodesWithText("С чего начинаешь?").fetchSemanticsNodes().isEmpty())
    }

    @Test fun signInRememberedOrNotAndSignOut() {
        account(USER, "Анна")
        // A wrong password keeps the form with its fields filled, so only the password is cleared
        // and retyped.
        signIn(USER, "wrong-pass")
        seen("Неверный email или пароль")
        rule.onNodeWithText("Пароль").performTextClearance()
        type("Пароль", PASSWORD)
        click("Войти")
        // begin dismisses the onboarding that follows this first successful sign-in.
        begin()
        signOut()
        // "remember" was ticked: e-mail and password are filled in
        click("Войти")
        until { vm.user.value != null }
        signOut()
        // The sign-in form's only toggleable node is taken as the remember option; clicking it
        // unticks it, so this sign-in is not remembered and the fields come back blank after the
        // sign-out.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Войти")
        until { vm.user.value != null }
        signOut()
        // not remembered: the fields are blank and say so
        click("Войти")
        seen("Введите email и пароль")
    }

    @Test fun passwordResetNewSignsInOldDoesNot() {
        account(USER, "Анна")
        click("Забыли пароль?")
        type("Email", USER)
        click("Получить код")
        seen("Код из письма")
        val code = server.lastCode(USER)!!
        // a short code or password is refused at once, before any request
        val results = mutableListOf<Boolean>()
        // take(5) leaves a five-digit code, one short of the six digits the message asks for.
        vm.confirmPasswordReset(USER, code.take(5), "newsecret1") { results += it }
        vm.confirmPasswordReset(USER, code, "short") { results += it }
        assertEquals(listOf(false, false), results)
        assertEquals("Введите код из 6 цифр и пароль не короче 8 символов", vm.message.value)
        type("Код из письма", code); type("Пароль", "newsecret1")
        click("Сменить пароль")
        seen("Забыли пароль?")
        rule.onNodeWithText("Пароль").performTextClearance()
        type("Пароль", PASSWORD)
        // After the change the old PASSWORD must fail; the new one then signs in below.
        click("Войти")
        seen("Неверный email или пароль")
        rule.onNodeWithText("Пароль").performTextClearance()
        type("Пароль", "newsecret1")
        click("Войти")
        until { vm.user.value?.name == "Анна" }
    }

    @Test fun deleteAccountSignsOutForGood() {
        account(USER, "Анна")
        signIn(USER, PASSWORD)
        begin()
        rule.onNodeWithContentDescription("Профиль").performClick()
        tap("Удалить аккаунт")
        rule.onNodeWithText("Удалить навсегда").performClick()
        until { vm.user.value == null }
        // The same credentials now fail like a wrong password, showing the account is gone on the
        // server and not just signed out in the app.
        signIn(USER, PASSWORD)
        seen("Неверный email или пароль")
    }

    private fun type(label: String, text: String) { rule.onNodeWithText(label).performScrollTo().performTextInput(text) }
    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick() }
    /** A profile row: scrolled to, it still lies under the dock on this screen, so it is clicked by its action. */
    private fun tap(text: String) { rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * onAllNodes is used because onNode fails when no node or several nodes match; seen waits
     * until at least one node carries exactly this text.
     */
    private fun seen(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fills the visible form and clicks Войти without waiting, so callers follow it with seen or
     * until.
     */
    private fun signIn(email: String, password: String) {
        type("Email", email); type("Пароль", password); click("Войти")
    }

    /** The first sign-in's onboarding, left with its defaults. */
    private fun begin() { seen("Начать"); rule.onNodeWithText("Начать").performClick() }

    private fun signOut() {
        // The profile is opened from the dock by its content description, and the sign-out row is
        // clicked through tap for the reason given there.
        rule.onNodeWithContentDescription("Профиль").performClick()
        tap("Выйти")
        until { vm.user.value == null }
    }

    /** A published track, created and approved by the moderator through ApiClient. */
    private fun publishTrack(title: String, category: String) {
        // account returns the moderator's AuthResult; its user and token go into a LocalStore so
        // that ApiClient sends these requests as the moderator.
        val admin = account(ADMIN, "Модератор")
        val store = LocalStore(RuntimeEnvironment.getApplication()).apply { signIn(admin.user, admin.token) }
        runBlocking {
            val api = ApiClient(store)
            // Create, submit, then approve: the track turns public only after this sequence, and
            // getOrThrow fails the test on any refused step.
            val id = api.createTrack(Track(title = title, category = category)).getOrThrow()
            api.submitTrack(id).getOrThrow()
            api.moderate(id, true).getOrThrow()
        }
        // The store is signed out again so that the moderator session set above does not stay
        // behind for the user's own sign-in.
        store.signOut()
    }

    companion object { const val USER = "anna@example.org" }
}
