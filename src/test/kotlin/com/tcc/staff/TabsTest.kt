package com.tcc.staff

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import com.tcc.staff.ui.main.fragment.DashboardFragment
import com.tcc.staff.ui.main.fragment.ReportDetailFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ReportServer
import stubs.runUntil
import stubs.texts

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Test
    fun dashboardListsOwnProjectsAndRecentReportsAndOpensThem() {
        signedIn()
        // Exactly one report exists, so the recent list must hold a single row, shown by its DRAFT
        // status.
        val report = draft(102)
        val activity = dashboard(R.id.nav_dashboard)
        val reports = activity.findViewById<LinearLayout>(R.id.dashboardReports)
        runUntil { "DRAFT" in reports.texts() }
        assertEquals(1, reports.childCount)
        reports.getChildAt(0).click()
        // Tapping a recent row opens its details, with the report's id passed as REPORT_ID.
        assertEquals(report.getLong("id"), activity.await<ReportDetailFragment>().requireArguments().getLong("REPORT_ID"))

        activity.onBackPressedDispatcher.onBackPressed()
        activity.await<DashboardFragment>()
        val projects = activity.findViewById<LinearLayout>(R.id.projectsContainer)
        runUntil { projects.childCount == 2 }
        // Each project card shows its name and then its status, in the order the server lists the
        // assigned projects.
        assertEquals(listOf("Riverside Towers Block A", "In_progress", "Hillview School Extension", "In_progress"), projects.texts())
        projects.getChildAt(1).click()
        val wizard = activity.await<DailyReportFragment>().requireArguments()
        // The second card opens the wizard for its project, with both its id and its name passed
        // on.
        assertEquals(102L, wizard.getLong("PROJECT_ID"))
        assertEquals("Hillview School Extension", wizard.getString("PROJECT_NAME"))
    }

    @Test
    fun dashboardFailureOffersTapToRetry() {
        val login = signedIn()
        Session.keep(JSONObject(login.toString()).put("userId", 8))
        val activity = dashboard(R.id.nav_dashboard)
        val reports = activity.findViewById<LinearLayout>(R.id.dashboardReports)
        runUntil { reports.texts().any { it.endsWith("Tap to retry") } }
        assertEquals(listOf("You can only view your own reports\nTap to retry"), reports.texts())
        // Restoring the real session first lets the tap on the failure row reload successfully.
        Session.keep(login)
        reports.getChildAt(0).click()
        runUntil { reports.texts() == listOf("No reports yet") }
    }

    @Test
    fun reportsTabCountsAndStartsReportFromProjectSheet() {
        signedIn()
        StaffApi.submit(draft(101).getLong("id"))
        repeat(10) { draft(102) }
        val activity = dashboard(R.id.nav_report)
        val reports = activity.findViewById<LinearLayout>(R.id.reportsContainer)
        runUntil { reports.childCount == 10 }
        assertEquals("1", activity.findViewById<TextView>(R.id.tvTotalCount).text)
        assertEquals("10", activity.findViewById<TextView>(R.id.tvMonthCount).text)

        activity.findViewById<View>(R.id.btnNewReport).click()
        runUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rows = sheet.findViewById<LinearLayout>(R.id.projectSheetRows)!!
        assertEquals(listOf("Riverside Towers Block A", "In_progress", "Hillview School Extension", "In_progress"), rows.texts())
        rows.getChildAt(0).click()
        // Choosing a project in the sheet closes the sheet before the wizard opens for that
        // project.
        assertFalse(sheet.isShowing)
        assertEquals(101L, activity.await<DailyReportFragment>().requireArguments().getLong("PROJECT_ID"))
    }

    @Test
    fun newReportWithoutProjectsGivesNotice() {
        // This seeded login has no assigned projects, so New Report gives a toast instead of a
        // sheet.
        signedIn("arjun@example.com", "site9012")
        val activity = dashboard(R.id.nav_report)
        activity.findViewById<View>(R.id.btnNewReport).click()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No projects assigned. Contact your administrator.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyPagesFiltersAndOpensDetails() {
        signedIn()
        val submitted = StaffApi.submit(draft(101).getLong("id"))
        // There are 25 reports in all: one submitted and 24 drafts. With pages of 20, the first
        // load shows "20 of 25", and Load More fetches the last 5 and hides the button once the
        // server marks the page last.
        repeat(24) { draft(102) }
        val activity = dashboard(R.id.nav_history)
        val state = activity.findViewById<TextView>(R.id.historyState)
        val more = activity.findViewById<Button>(R.id.btnLoadMore)
        runUntil { state.text == "20 of 25 reports" }
        assertEquals(View.VISIBLE, more.visibility)
        more.click()
        runUntil { state.text == "25 of 25 reports" }
        assertEquals(View.GONE, more.visibility)

        val filter = activity.findViewById<Spinner>(R.id.historyFilter)
        // Spinner position 2 keeps the 24 drafts, showing the first page of 20; position 1 keeps
        // the single submitted report.
        filter.setSelection(2)
        runUntil { state.text == "20 of 24 reports" }
        filter.setSelection(1)
        runUntil { state.text == "1 of 1 reports" }
        val list = activity.findViewById<RecyclerView>(R.id.rvHistory)
        runUntil { list.childCount == 1 }
        assertEquals("Riverside Towers Block A", list.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text)
        list.getChildAt(0).click()
        // The one remaining row opens the submitted report's details by its id.
        assertEquals(submitted.getLong("id"), activity.await<ReportDetailFragment>().requireArguments().getLong("REPORT_ID"))
    }

    @Test
    fun historyFailureOffersRetry() {
        signedIn()
        // Twenty drafts exactly fill one page, so after the retry the state reads "20 of 20".
        repeat(20) { draft(101) }
        val activity = dashboard(R.id.nav_history)
        val list = activity.findViewById<RecyclerView>(R.id.rvHistory)
        // Rows must be laid out first, so that the scroll below has something to move.
        runUntil { list.childCount > 1 }
        ReportServer.local.stop()
        // The user scrolls in the same frame as the filter changes, before the list is laid out again.
        val filter = activity.findViewById<Spinner>(R.id.historyFilter)
        // The listener is called directly, and the scroll comes before any relayout, so the reload
        // starts while the old rows are still attached.
        filter.onItemSelectedListener!!.onItemSelected(filter, null, 2, 2)
        list.scrollBy(0, 2000)
        val more = activity.findViewById<Button>(R.id.btnLoadMore)
        runUntil { more.text == "Retry" }
        // With the server stopped, the load fails: the button offers Retry and no stale rows
        // remain.
        assertEquals(0, list.childCount)
        ReportServer.local.start()
        more.click()
        runUntil { activity.findViewById<TextView>(R.id.historyState).text == "20 of 20 reports" }
    }
}
