/*
 * The signed-in staff member: the bearer token, the user id and the token's expiry from the login
 * answer, kept in SharedPreferences so that a later launch finds them. signIn forgets them and
 * sends the user back to the login screen.
 */
package com.tcc.staff.data

import android.app.Application
import android.content.Intent
import com.tcc.staff.ui.auth.LoginActivity
import java.time.Instant
import org.json.JSONObject

object Session {
    lateinit var context: Application
    var token: String? = null
        private set
    var userId = 0L
        private set
    private var expiresAt = 0L

    private val preferences get() = context.getSharedPreferences("session", 0)

    fun initialize(application: Application) {
        context = application
        token = preferences.getString("token", null)
        userId = preferences.getLong("userId", 0)
        expiresAt = preferences.getLong("expiresAt", 0)
    }

    fun valid() = token != null && System.currentTimeMillis() < expiresAt

    /**
     * Keeps the login answer: {token, userId, expiresAt} with expiresAt as an ISO-8601 instant.
     */
    fun keep(login: JSONObject) {
        token = login.getString("token")
        userId = login.getLong("userId")
        expiresAt = Instant.parse(login.getString("expiresAt")).toEpochMilli()
        preferences.edit().putString("token", token).putLong("userId", userId).putLong("expiresAt", expiresAt).apply()
    }

    fun signIn() {
        token = null; userId = 0; expiresAt = 0
        preferences.edit().clear().apply()
        context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
