/*
 * Runs one account through its whole life with a single LocalStore and ApiClient against
 * ApiServer: request registration, confirm with the emailed code, sign in, log out, then log in
 * with a wrong password and with the right one. Whether each call succeeds depends on the token
 * held in the store at that moment, so the order of signIn and signOut here matters.
 */
package com.zalsalin.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiServer

/** Registration → sign-in through ApiClient against the stand-in server (HTTPS with the built-in certificate). */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun registrationThenSignIn() = runBlocking {
        // A server of its own for this test, stopped in finally even if an assertion fails.
        val server = ApiServer().start()
        try {
            val store = LocalStore(context)
            val api = ApiClient(store)
            val email = "anna@example.org"
            api.requestRegistration("Анна", email, "", "secret123", true).getOrThrow()
            // lastCode reads the confirmation code ApiServer issued for this email.
            val reg = api.confirmRegistration(email, server.lastCode(email)!!).getOrThrow()
            // Storing the token makes the next myTracks call authenticated.
            store.signIn(reg.user, reg.token)
            assertTrue(api.myTracks().isSuccess)
            api.logout().getOrThrow()
            // the revoked token is refused with the server's text
            assertEquals("Войдите в аккаунт", api.myTracks().exceptionOrNull()?.message)
            store.signOut()
            // A wrong password is refused with the server's message as the exception text.
            assertEquals("Неверный email или пароль", api.login(email, "wrong-pass").exceptionOrNull()?.message)
            val auth = api.login(email, "secret123").getOrThrow()
            // Logging in again returns the same user id as registration.
            assertEquals(reg.user.id, auth.user.id)
            assertEquals("Анна", auth.user.name)
        } finally { server.stop() }
    }
}
