package com.tcc.staff

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.tcc.staff.data.Session
import com.tcc.staff.ui.auth.LoginActivity
import com.tcc.staff.ui.main.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ReportServer
import stubs.runUntil
import stubs.texts

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun freshServer() = ReportServer.local.reset()

    private fun signIn(login: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText(login)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun seededLoginOpensDashboardWithItsLists() {
        val login = signIn(" ravi@example.com", "site1234")
        runUntil { login.isFinishing }
        assertTrue(Session.valid())
        val next = shadowOf(login).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        val projects = dashboard.findViewById<LinearLayout>(R.id.projectsContainer)
        // This login is assigned this project but not the Harbour Road one checked next. With no
        // reports after the reset, the recent list shows only its empty text.
        runUntil { "Riverside Towers Block A" in projects.texts() }
        assertFalse("Harbour Road Warehouse" in projects.texts())
        runUntil { dashboard.findViewById<LinearLayout>(R.id.dashboardReports).texts() == listOf("No reports yet") }
    }

    @Test
    fun wrongPasswordShowsServerMessageAndEmptyFieldSendsNothing() {
        val refused = signIn("ravi@example.com", "wrong")
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)
        assertFalse(Session.valid())

        ShadowToast.reset()
        // A blank password is flagged on its own field before any request: the email gets no error
        // and the button stays enabled.
        val empty = signIn("ravi@example.com", " ")
        assertEquals("Required", empty.findViewById<EditText>(R.id.etPassword).error)
        assertNull(empty.findViewById<EditText>(R.id.etEmail).error)
        assertTrue(empty.findViewById<Button>(R.id.btnLogin).isEnabled)
        // The pause gives any request that did start time to answer and post its toast, so a null
        // toast shows that nothing was sent.
        Thread.sleep(200); runUntil { true }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
