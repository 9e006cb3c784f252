/*
 * Checks that the launcher activity opens the login screen when nobody is signed in, and the
 * dashboard once a session is kept. launch starts MainActivity with the package's launch intent
 * and returns the class name of the activity it starts next.
 */
package com.tcc.staff

import com.tcc.staff.ui.auth.LoginActivity
import com.tcc.staff.ui.main.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReportServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch(): String? {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return shadowOf(main).nextStartedActivity.component?.className
    }

    @Test
    fun launcherOpensLoginWithoutSessionAndDashboardAfterSignIn() {
        ReportServer.local.reset()
        assertEquals(LoginActivity::class.java.name, launch())
        // The second launch follows signedIn, which keeps a fresh login answer in Session.
        signedIn()
        assertEquals(DashboardActivity::class.java.name, launch())
    }
}
