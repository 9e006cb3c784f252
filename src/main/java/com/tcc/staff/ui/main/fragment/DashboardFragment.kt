/*
 * Fills the staff dashboard with two independent lists: assigned projects and recent reports. Each
 * list shows a loading message, is cleared when the request returns, and on failure shows the
 * error with a tap-to-retry that reruns the same load. Tapping a project card opens the report
 * wizard for that project.
 */
package com.tcc.staff.ui.main.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tcc.staff.R
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.apiCall
import com.tcc.staff.data.message
import com.tcc.staff.data.objects
import com.tcc.staff.data.openWizard
import com.tcc.staff.data.renderRecent
import com.tcc.staff.data.text
import java.util.Locale

class DashboardFragment : Fragment(R.layout.fragment_dashboard) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both requests start together, and neither waits for the other.
        loadProjects(); loadRecent()
    }

    private fun loadProjects() {
        val root = requireView().findViewById<LinearLayout>(R.id.projectsContainer)
        root.removeAllViews(); root.message("Loading projects…")
        apiCall({ StaffApi.projects() }, { err ->
            root.removeAllViews(); root.message("${err.message}\nTap to retry") { loadProjects() }
        }) { projects ->
            root.removeAllViews()
            // With an empty array only this message remains, because the loop below adds no cards.
            if (projects.length() == 0) root.message("No assigned projects. Contact your administrator.")
            projects.objects().forEach { project ->
                val card = layoutInflater.inflate(R.layout.item_assigned_project, root, false)
                card.findViewById<TextView>(R.id.tvProjectTitle).text = project.text("projectName")
                // Only the first letter is capitalized, so "IN_PROGRESS" becomes "In_progress".
                card.findViewById<TextView>(R.id.tvProjectStatus).text = project.text("status").lowercase(Locale.ENGLISH).replaceFirstChar { it.titlecase(Locale.ENGLISH) }
                // Passes the project's id and name, which the wizard reads as PROJECT_ID and
                // PROJECT_NAME for a new report.
                card.setOnClickListener { openWizard(project.getLong("id"), project.text("projectName")) }
                root.addView(card)
            }
        }
    }

    private fun loadRecent() {
        val root = requireView().findViewById<LinearLayout>(R.id.dashboardReports)
        root.removeAllViews(); root.message("Loading recent reports…")
        // Rendering of the returned reports is done by renderRecent, which writes into the same
        // container.
        apiCall({ StaffApi.recent() }, { err -> root.removeAllViews(); root.message("${err.message}\nTap to retry") { loadRecent() } }) { renderRecent(root, it) }
    }
}
