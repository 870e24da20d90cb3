/*
 * Sets up what every job test shares. A fresh ApiServer is created for each test and wrapped
 * around MainActivity's compose rule through a RuleChain, so the server is listening before the
 * activity launches and stops only after it has closed. Subclasses reach the activity's
 * AppViewModel through vm, make accounts directly through ApiClient with account, and wait with
 * until and settle instead of asserting at once.
 */
package com.zalsalin.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalsalin.app.data.ApiClient
import com.zalsalin.app.data.AuthResult
import com.zalsalin.app.data.LocalStore
import com.zalsalin.app.data.resetRecordingManager
import com.zalsalin.app.ui.AppViewModel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import stubs.api.ApiServer

/** Base of the job tests: the stand-in server on api.example:9432, then MainActivity as a user starts it. */
abstract class AppTest {
    /**
     * The ADMIN address is passed as adminEmail; the tests moderate tracks and read reports
     * through that account.
     */
    val server = ApiServer(adminEmail = ADMIN)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule makes this resource wrap the compose rule: before runs ahead of the activity
     * launch, and after runs once the activity is gone.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // lifecycle keeps the first Application in a static factory, which outlives a test in Robolectric's
            // sandbox: without this, a later test's AppViewModel would read and write the first test's prefs
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            resetRecordingManager(); server.start()
        }
        override fun after() = server.stop()
    }).around(rule)

    /** The activity's own view model, the one AppRoot draws. */
    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** An account registered through the app's ApiClient, as a second user would make it. */
    fun account(email: String, name: String, password: String = PASSWORD): AuthResult = runBlocking {
        // This ApiClient is separate from the view model's, so the activity's own state is
        // untouched; getOrThrow fails the test if the request or the confirmation is refused.
        val api = ApiClient(LocalStore(RuntimeEnvironment.getApplication()))
        api.requestRegistration(name, email, "+79990000000", password, true).getOrThrow()
        // The code the server just recorded for this email finishes the registration, and the
        // resulting AuthResult is returned to the caller.
        api.confirmRegistration(email, server.lastCode(email)!!).getOrThrow()
    }

    /** Waits for the main looper and the server's replies until [condition] holds. */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    /**
     * Waits until every request the view model has started has its reply applied: lists reload concurrently and
     * the last reply wins, so a test reads or taps a list only once they have settled.
     */
    fun settle() { rule.waitForIdle(); until { vm.viewModelScope.coroutineContext.job.children.none { it.isActive } } }

    companion object {
        /**
         * ADMIN and PASSWORD are shared by all subclasses; account uses PASSWORD unless another is
         * passed.
         */
        const val ADMIN = "admin@example.org"
        const val PASSWORD = "secret123"
    }
}
