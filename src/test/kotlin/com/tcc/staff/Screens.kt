package com.tcc.staff

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tcc.staff.data.ReportCodec
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.ui.main.DashboardActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import stubs.ReportServer
import stubs.runUntil

/** A fresh stand-in, signed in as the given staff member. */
fun signedIn(login: String = "ravi@example.com", password: String = "site1234"): JSONObject {
    ReportServer.local.reset()
    return StaffApi.login(login, password).also(Session::keep)
}

/** A saved draft for the project, built by the app's own codec. */
fun draft(projectId: Long, fill: DailyReportModel.() -> Unit = {}): JSONObject =
    StaffApi.save(null, ReportCodec.body(DailyReportModel(projectId = projectId).apply(fill)))

/** The dashboard with the given bottom-navigation tab chosen. */
fun dashboard(tab: Int): DashboardActivity {
    val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = tab
    runUntil { activity.shown()?.view != null }
    return activity
}

fun DashboardActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

/** Waits until the fragment container shows the given kind of screen, and returns it. */
inline fun <reified T : Fragment> DashboardActivity.await(): T {
    runUntil { (shown() as? T)?.view != null }
    return shown() as T
}

fun View.click() { performClick(); runUntil { true } }

/** The shown view under this one whose text is the given one. */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
