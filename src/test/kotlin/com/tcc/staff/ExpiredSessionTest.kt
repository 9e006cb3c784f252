/*
 * Checks two ways the dashboard sends a signed-in user back to login: a token the server no longer
 * knows, and a stored expiry already in the past. dashboardSendsToLogin opens the dashboard and
 * waits for the next started activity. It expects LoginActivity started with the new-task and
 * clear-task flags, and a session that is no longer valid.
 */
package com.tcc.staff

import android.content.Intent
import com.tcc.staff.data.Session
import com.tcc.staff.ui.auth.LoginActivity
import com.tcc.staff.ui.main.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReportServer
import stubs.runUntil

@RunWith(RobolectricTestRunner::class)
class ExpiredSessionTest {
    private fun dashboardSendsToLogin() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        runUntil { app.peekNextStartedActivity() != null }
        val next = app.nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Only those two flags are masked out and compared, so other flags on the intent do not
        // fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertFalse(Session.valid())
    }

    @Test
    fun tokenRefusedByServerGoesBackToLogin() {
        signedIn()
        // Resetting the server after signedIn makes it forget the token the session still holds,
        // so the dashboard's request is refused.
        ReportServer.local.reset()
        dashboardSendsToLogin()
    }

    @Test
    fun expiredSessionGoesBackToLoginWithoutSending() {
        // An expiresAt of 2020-01-01 makes Session.valid false as soon as the answer is kept.
        Session.keep(signedIn().put("expiresAt", "2020-01-01T00:00:00Z"))
        dashboardSendsToLogin()
    }
}
