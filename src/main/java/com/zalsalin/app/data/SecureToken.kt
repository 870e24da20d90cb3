/*
 * Keeps the session token and a remembered login in one private SharedPreferences file. Every call
 * reopens it through the application context, and writes use apply, so they return before the
 * change reaches disk.
 */
package com.zalsalin.app.data

import android.content.Context

/** Токен сессии и запомненный вход (e-mail и пароль) в приватных настройках приложения. */
object SecureToken {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("zalsalin", Context.MODE_PRIVATE)

    fun load(context: Context): String = prefs(context).getString("token", "") ?: ""

    fun save(context: Context, token: String) { prefs(context).edit().putString("token", token).apply() }

    /** Запомненный вход: e-mail и пароль, либо null. */
    fun loadLogin(context: Context): Pair<String, String>? {
        val p = prefs(context)
        // A stored e-mail alone decides whether a remembered login exists; a missing password then
        // reads as an empty string.
        val email = p.getString("login_email", null) ?: return null
        return email to (p.getString("login_password", "") ?: "")
    }

    fun saveLogin(context: Context, email: String, password: String) {
        prefs(context).edit().putString("login_email", email).putString("login_password", password).apply()
    }

    fun clearLogin(context: Context) {
        prefs(context).edit().remove("login_email").remove("login_password").apply()
    }
}
