/*
 * Runs the first daily-report step. It stamps today's date onto the parent DailyReportFragment's
 * shared model, then lists the model's contractor entries in a RecyclerView. The user can add
 * entries from here. Adding one hides the keyboard and appends a card, and after the next layout
 * pass it scrolls that card's header near the top of the NestedScrollView. Next asks the host to
 * advance only when every entry has a name and valid counts.
 */
package com.tcc.staff.main.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tcc.staff.R
import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Step1LabourFragment : Fragment(R.layout.fragment_step1_labour) {

    /**
     * This is null when the fragment is not nested in a DailyReportFragment, and onViewCreated
     * then returns before binding any view.
     */
    private val host: DailyReportFragment?
        get() = parentFragment as? DailyReportFragment

    private lateinit var adapter: ContractorLabourAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val m = host?.model ?: return

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val todayDate = sdf.format(Calendar.getInstance().time)
        // This runs on every view creation, so coming back to this step resets the date to the
        // current day.
        m.reportDate = todayDate

        val tvProjectName = view.findViewById<TextView>(R.id.tvProjectName)
        val tvReportDate = view.findViewById<TextView>(R.id.tvReportDate)
        tvProjectName.text = m.projectName
        tvReportDate.text = todayDate

        // Seed with one default contractor entry so the form is never empty
        if (m.contractors.isEmpty()) {
            m.contractors.add(ContractorLabour())
        }

        // The adapter is given the model's own list, not a copy of it.
        adapter = ContractorLabourAdapter(m.contractors)
        val rv = view.findViewById<RecyclerView>(R.id.rvContractors)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        view.findViewById<View>(R.id.btnAddContractor).setOnClickListener {
            // Close the keyboard first
            WindowCompat.getInsetsController(requireActivity().window, view)
                .hide(WindowInsetsCompat.Type.ime())

            adapter.addContractor()

            // Wait for RecyclerView to lay out the new card, then scroll the
            // card's header into view near the top
            rv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int
                ) {
                    // The listener removes itself on its first call, so it acts once per added
                    // card rather than on every later layout.
                    v.removeOnLayoutChangeListener(this)
                    // The new card sits at the last adapter position; if it is not bound yet, the
                    // scroll is skipped.
                    val vh = rv.findViewHolderForAdapterPosition(adapter.itemCount - 1)
                        ?: return
                    val header = vh.itemView.findViewById<View>(R.id.contractorHeader)
                        ?: return
                    val scroll = view.findViewById<NestedScrollView>(R.id.labourScroll)
                    scroll.post {
                        // Map the header's position into NestedScrollView coordinates
                        val rect = Rect(0, 0, header.width, header.height)
                        scroll.offsetDescendantRectToMyCoords(header, rect)
                        // This is 12dp of space above the header, converted to pixels; at density
                        // 3 the pad is 36px.
                        val pad = (12f * header.resources.displayMetrics.density).toInt()
                        // coerceAtLeast(0) stops a header near the top from producing a negative
                        // scroll target.
                        scroll.smoothScrollTo(0, (rect.top - pad).coerceAtLeast(0))
                    }
                }
            })
        }

        view.findViewById<View>(R.id.btnNext).setOnClickListener {
            // A count fails when it is blank, non-numeric or negative, because toIntOrNull gives
            // null, which maps to -1; "5" passes, while "" and "-2" fail.
            val empty = m.contractors.isEmpty() || m.contractors.any {
                it.contractorName.isBlank() ||
                        (it.skilledLabour.toIntOrNull() ?: -1) < 0 ||
                        (it.unskilledLabour.toIntOrNull() ?: -1) < 0
            }
            if (empty) {
                Toast.makeText(requireContext(), "Fill each contractor name, skilled and unskilled labour counts", Toast.LENGTH_SHORT).show()
            } else {
                host?.goToNextStep()
            }
        }
    }
}
