/*
 * Fragment extensions for starting and listing daily reports. chooseProject fetches the assigned
 * projects through apiCall and lists them in a bottom sheet; tapping a row closes the sheet and
 * calls openWizard. renderRecent fills a container with report rows, and tapping one calls
 * openDetails. openWizard and openDetails both replace fragmentContainer in the parent fragment
 * manager, add to the back stack, and pass their ids as arguments.
 */
package com.tcc.staff.data

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tcc.staff.R
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import com.tcc.staff.ui.main.fragment.ReportDetailFragment
import java.util.Locale
import org.json.JSONArray

fun Fragment.chooseProject() {
    apiCall({ StaffApi.projects() }) { response ->
        val projects = response.objects(); if (projects.isEmpty()) { notice("No projects assigned. Contact your administrator."); return@apiCall }
        val sheet = BottomSheetDialog(requireContext(), R.style.Staff_ProjectSheet)
        val content = layoutInflater.inflate(R.layout.sheet_select_project, null)
        val rows = content.findViewById<LinearLayout>(R.id.projectSheetRows)
        for (project in projects) {
            val row = layoutInflater.inflate(R.layout.item_assigned_project, rows, false)
            row.findViewById<TextView>(R.id.tvProjectTitle).text = project.text("projectName")
            // Status is shown in title case; for example, DRAFT becomes Draft.
            row.findViewById<TextView>(R.id.tvProjectStatus).text = project.text("status").lowercase(Locale.ENGLISH).replaceFirstChar { it.titlecase(Locale.ENGLISH) }
            // draftId keeps its default of 0, so the wizard opens for a new report.
            row.setOnClickListener { sheet.dismiss(); openWizard(project.getLong("id"), project.text("projectName")) }
            rows.addView(row)
        }
        content.findViewById<View>(R.id.btnCloseProjectSheet).setOnClickListener { sheet.dismiss() }
        sheet.setContentView(content)
        sheet.setOnShowListener {
            // Cap the project list at 45% of the screen height
            val scroll = content.findViewById<View>(R.id.projectSheetScroll)
            // On a display 2000 px tall, for example, the list is capped at 900 px.
            val maxHeight = (resources.displayMetrics.heightPixels * 0.45f).toInt()
            // Posted so the scroll view has already been measured; only a list taller than the cap
            // is shrunk.
            scroll.post { if (scroll.height > maxHeight) { val params = scroll.layoutParams; params.height = maxHeight; scroll.layoutParams = params } }
            // The sheet opens fully expanded rather than at its peek height.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        sheet.show()
    }
}

fun Fragment.openWizard(projectId: Long, name: String, draftId: Long = 0) {
    // A REPORT_ID of 0 means no draft. The back stack entry is named daily_report, unlike the
    // unnamed entry for details.
    parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DailyReportFragment().apply { arguments = Bundle().apply { putLong("PROJECT_ID", projectId); putString("PROJECT_NAME", name); putLong("REPORT_ID", draftId) } }).addToBackStack("daily_report").commit()
}

fun Fragment.openDetails(id: Long) {
    parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ReportDetailFragment().apply { arguments = Bundle().apply { putLong("REPORT_ID", id) } }).addToBackStack(null).commit()
}

fun Fragment.renderRecent(container: LinearLayout, reports: JSONArray) {
    // Old rows are cleared first, and an empty array inflates a single empty-state item.
    container.removeAllViews(); if (reports.length() == 0) { layoutInflater.inflate(R.layout.item_reports_empty, container, true); return }
    for (report in reports.objects()) {
        val row = layoutInflater.inflate(R.layout.item_submitted_report, container, false)
        row.findViewById<TextView>(R.id.tvReportDate).text = ReportDates.date(report.text("date"))
        // The summary joins the formatted date and 12-hour time, each falling back to its raw
        // text.
        row.findViewById<TextView>(R.id.tvReportSummary).text = ReportDates.recent(report.text("date"), report.text("time"))
        row.findViewById<TextView>(R.id.tvStatus).apply { text = report.text("status"); setBackgroundResource(R.drawable.bg_status_approved); setTextColor(Color.parseColor("#2E7D32")) }
        row.setOnClickListener { openDetails(report.getLong("id")) }
        container.addView(row)
    }
}
