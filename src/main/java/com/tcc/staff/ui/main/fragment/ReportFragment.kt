/*
 * Lists a staff member's recent reports and shows two counters. Loading fetches two result sets in
 * one request. On success the list is rendered and the counts are filled in; on failure a tappable
 * retry message appears in the list area. A button opens project selection to start a new report.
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
import com.tcc.staff.data.chooseProject
import com.tcc.staff.data.message
import com.tcc.staff.data.renderRecent

class ReportFragment : Fragment(R.layout.fragment_report) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnNewReport).setOnClickListener { chooseProject() }
        load()
    }

    private fun load() {
        val root = requireView()
        val reportsContainer = root.findViewById<LinearLayout>(R.id.reportsContainer)
        // Clears any previous list or error so reloads don't pile up.
        reportsContainer.removeAllViews()
        reportsContainer.message("Loading recent reports…")
        root.findViewById<View>(R.id.emptyState).visibility = View.GONE
        // Both fetches run inside one work block and are returned as a pair, so if either fails
        // the whole load takes the error path.
        apiCall({ StaffApi.recent(true) to StaffApi.history(0, "SUBMITTED") }, {
            reportsContainer.removeAllViews()
            reportsContainer.message("${it.message}\nTap to retry") { load() }
        }) { (recent, history) ->
            renderRecent(reportsContainer, recent)
            // Shows the total from the history result's `totalElements`. `optLong` gives 0 when
            // the field is absent.
            root.findViewById<TextView>(R.id.tvTotalCount).text = history.optLong("totalElements").toString()
            // Shows the number of entries in the recent result.
            root.findViewById<TextView>(R.id.tvMonthCount).text = recent.length().toString()
        }
    }
}
