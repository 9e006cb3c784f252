package com.tcc.staff

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tcc.staff.data.ReportCodec
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.main.model.WorkDone
import com.tcc.staff.ui.main.DashboardActivity
import com.tcc.staff.ui.main.fragment.ReportDetailFragment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ReportServer
import stubs.runUntil
import stubs.texts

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

/** A photo file of the given format and size, as a picker would hand it over. */
fun photo(format: String = "png", width: Int = 40, height: Int = 30): Uri {
    val file = File.createTempFile("site", ".$format").apply { deleteOnExit() }
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file)
    return Uri.fromFile(file)
}

/** Opens a draft with one photo from the dashboard's recent reports; with [photosFail], the stand-in stops once the report is answered. */
fun openDraftDetails(photosFail: Boolean = false): Pair<DashboardActivity, LinearLayout> {
    signedIn()
    val id = draft(101) {
        contractors += ContractorLabour("Build Co", "", "3", "4", "Slab poured", mutableListOf(WorkDone("Level 2 slab", 37.5)))
        qualityCheck = "Average"; qualityDescription = "Minor cracks"; materialAvailability = "For next 5 days"
        materialUsed = "Cement 20 bags"; materialRequired = "Steel"; priority = "Urgent"; completedWorkUnits = "2 units"; remarks = "On track"
    }.getLong("id")
    StaffApi.upload(id, photo())
    val activity = dashboard(R.id.nav_dashboard)
    val reports = activity.findViewById<LinearLayout>(R.id.dashboardReports)
    runUntil { "DRAFT" in reports.texts() }
    val server = ReportServer.local
    // Holding the stand-in's lock keeps the report's answer back until the stand-in is told to stop.
    synchronized(server) {
        reports.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    if (photosFail) server.stop()
    val content = activity.await<ReportDetailFragment>().requireView().findViewById<LinearLayout>(R.id.detailContent)
    runUntil { content.texts().none { it.startsWith("Loading") } }
    return activity to content
}
