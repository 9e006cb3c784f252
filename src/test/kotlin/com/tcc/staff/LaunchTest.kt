package com.tcc.staff

import org.robolectric.RuntimeEnvironment
import com.tcc.staff.ui.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensLoginWithoutSession() {
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.tcc.staff")!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
