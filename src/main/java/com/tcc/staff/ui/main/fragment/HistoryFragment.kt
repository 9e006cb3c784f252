/*
 * Shows a paged list of reports from StaffApi.history, narrowed by a status chosen in a spinner.
 * Picking a filter resets the paging state and calls load. The Load More button calls load for the
 * next page, and after a failure so does a tap on the state text. The fields page, last, loading
 * and filter are shared by these handlers, and rows is the same list given to HistoryAdapter, so
 * new entries show after notifyDataSetChanged.
 */
package com.tcc.staff.ui.main.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tcc.staff.R
import com.tcc.staff.data.ReportDates
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.apiCall
import com.tcc.staff.data.objects
import com.tcc.staff.data.openDetails
import com.tcc.staff.data.text
import com.tcc.staff.ui.main.adapter.HistoryAdapter
import com.tcc.staff.ui.main.model.HistoryItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class HistoryFragment : Fragment(R.layout.fragment_history) {
    private val rows = mutableListOf<HistoryItem>()
    private var page = 0
    private var last = false
    private var loading = false
    private var filter: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = HistoryAdapter(rows) { openDetails(it.reportId) }
        val list = view.findViewById<RecyclerView>(R.id.rvHistory)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        view.findViewById<Button>(R.id.btnLoadMore).setOnClickListener { load() }
        val spinner = view.findViewById<Spinner>(R.id.historyFilter)
        spinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, listOf("All reports", "Submitted", "Drafts"))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position maps to the status sent: 0 sends null (no filter), 1 sends SUBMITTED, 2
            // sends DRAFT. Rows are cleared and paging restarts so pages from different filters
            // never mix.
            override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) { filter = listOf(null, "SUBMITTED", "DRAFT")[position]; page = 0; last = false; rows.clear(); adapter.notifyDataSetChanged(); load() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun load() {
        // This stops overlapping requests and requests after the final page. The spinner is also
        // disabled while a request runs, so a filter change can't clear rows mid-request.
        if (loading || last) return
        loading = true
        val root = requireView()
        val state = root.findViewById<TextView>(R.id.historyState)
        val more = root.findViewById<Button>(R.id.btnLoadMore)
        val spinner = root.findViewById<Spinner>(R.id.historyFilter)
        state.text = "Loading reports…"
        more.isEnabled = false
        spinner.isEnabled = false
        more.visibility = View.VISIBLE
        // The error branch leaves page unchanged, so Retry fetches the same page again.
        apiCall({ StaffApi.history(page, filter) }, { error ->
            loading = false
            spinner.isEnabled = true
            more.isEnabled = true
            more.text = "Retry"
            state.text = error.message ?: "Connection unavailable"
            state.setOnClickListener { load() }
        }) { response ->
            loading = false
            spinner.isEnabled = true
            response.getJSONArray("content").objects().forEach { json ->
                val date = runCatching { LocalDate.parse(json.text("reportDate")) }.getOrNull()
                // A date that fails to parse shows "—" and an empty month. The time falls back to
                // updatedAt when submittedAt is blank.
                rows += HistoryItem(
                    date?.dayOfMonth?.toString() ?: "—",
                    date?.format(DateTimeFormatter.ofPattern("MMM")) ?: "",
                    json.text("projectName"),
                    ReportDates.instant(json.text("submittedAt").ifBlank { json.text("updatedAt") }),
                    json.text("status"),
                    json.getLong("id")
                )
            }
            root.findViewById<RecyclerView>(R.id.rvHistory).adapter?.notifyDataSetChanged()
            page += 1
            // If "last" is missing it counts as true, which hides the button and stops further
            // paging.
            last = response.optBoolean("last", true)
            more.visibility = if (last) View.GONE else View.VISIBLE
            more.isEnabled = true
            more.text = "Load More"
            // For example, with 40 rows loaded and a totalElements of 53, this shows "40 of 53
            // reports".
            state.text = if (rows.isEmpty()) "No reports found" else "${rows.size} of ${response.optLong("totalElements")} reports"
            state.setOnClickListener(null)
        }
    }

    /**
     * rows and the paging fields outlive the view, so they are reset here. A recreated view then
     * starts from page zero with an empty list.
     */
    override fun onDestroyView() {
        loading = false
        page = 0
        last = false
        rows.clear()
        super.onDestroyView()
    }
}
