/*
 * Shows one staff report in full. The report id comes from the fragment arguments, the report is
 * fetched, and every section is built in code into a single vertical container. `load` shows a
 * placeholder, then either a tappable retry message or the output of `render`. `render` stacks
 * white cards made by `card`, fills them with `label` and `field` rows, and starts a separate
 * image request for each photo. Tapping back pops this fragment off the parent back stack.
 */
package com.tcc.staff.ui.main.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.tcc.staff.R
import com.tcc.staff.data.ReportCodec
import com.tcc.staff.data.ReportDates
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.apiCall
import com.tcc.staff.data.message
import com.tcc.staff.data.objects
import com.tcc.staff.data.openWizard
import com.tcc.staff.data.text
import java.math.BigDecimal
import java.util.Locale
import androidx.fragment.app.Fragment
import org.json.JSONObject

class ReportDetailFragment : Fragment(R.layout.fragment_report_detail) {
    /**
     * Main text colour, and the default colour for `label`.
     */
    private val ink = Color.parseColor("#152C48")
    /**
     * Secondary colour for field titles, counters and empty-state notes.
     */
    private val muted = Color.parseColor("#687B91")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnReportBack).setOnClickListener { parentFragmentManager.popBackStack() }
        load()
    }

    /**
     * Always clears the container first, so a retry never stacks a second message or a second copy
     * of the report.
     */
    private fun load() {
        val content = requireView().findViewById<LinearLayout>(R.id.detailContent)
        content.removeAllViews()
        content.message("Loading report…")
        // `getLong` returns 0 when the REPORT_ID argument is missing. Failures replace the loading
        // text with the error plus a retry prompt whose tap calls `load` again.
        apiCall({ StaffApi.detail(requireArguments().getLong("REPORT_ID")) }, {
            // A null error message becomes an empty string, so the prompt still reads cleanly on
            // its own line.
            content.removeAllViews(); content.message((it.message ?: "") + System.lineSeparator() + "Tap to retry") { load() }
        }) {
            render(content, it)
        }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(3) = 8.25, which becomes 8.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Adds a full-width, wrap-height TextView to `parent` and returns it, so callers can chain
     * padding or layout changes onto the same view.
     */
    private fun label(parent: LinearLayout, text: String, size: Float = 14f, bold: Boolean = false, color: Int = ink): TextView =
        TextView(requireContext()).also {
            it.text = text; it.textSize = size; it.setTextColor(color)
            if (bold) it.setTypeface(it.typeface, Typeface.BOLD)
            it.setLineSpacing(dp(3).toFloat(), 1f)
        }.also { parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    /**
     * Returns the padded inner column, not the card, so callers add rows inside the card's
     * padding. A blank title adds no header, which the hero card relies on.
     */
    private fun card(parent: LinearLayout, title: String): LinearLayout {
        val card = MaterialCardView(requireContext())
        card.radius = dp(20).toFloat(); card.cardElevation = 0f; card.strokeWidth = dp(1)
        card.strokeColor = Color.parseColor("#E3EAF3"); card.setCardBackgroundColor(Color.WHITE)
        parent.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
        val body = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18)) }
        card.addView(body)
        if (title.isNotBlank()) label(body, title, 17f, true).setPadding(0, 0, 0, dp(6))
        return body
    }

    private fun field(parent: LinearLayout, title: String, value: String) {
        label(parent, title, 12f, color = muted).setPadding(0, dp(12), 0, dp(4))
        // Blank values show a dash, so an empty field still takes up a row.
        label(parent, value.ifBlank { "—" }, 14f)
    }

    /**
     * Turns an enum-style value into readable text. For example, "IN_PROGRESS" becomes "In
     * progress". An empty string stays empty and `field` then shows a dash.
     */
    private fun human(value: String) =
        value.lowercase(Locale.ENGLISH).replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ENGLISH) }

    private fun divider(parent: LinearLayout) {
        val line = View(requireContext())
        line.setBackgroundColor(Color.parseColor("#E3EAF3"))
        parent.addView(
            line,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
                topMargin = dp(16)
                bottomMargin = dp(8)
            },
        )
    }

    /**
     * Each entry starts with a divider, including the first, which separates it from the content
     * above.
     */
    private fun renderWorkEntries(parent: LinearLayout, entries: List<JSONObject>) {
        entries.forEachIndexed { index, item ->
            divider(parent)
            label(parent, "WORK ${index + 1}", 11f, true, muted)
            label(parent, "Work description / Location / Unit no.", 12f, color = muted).setPadding(0, dp(8), 0, 0)
            label(parent, item.text("description"), 15f).setPadding(0, dp(6), 0, dp(8))

            // Missing or non-finite values such as NaN fall back to 0, and other values are
            // clamped to 0–100. For example, 120 becomes 100.
            val percent = item.optDouble("quantityPercent", 0.0)
                .takeIf(Double::isFinite)
                ?.coerceIn(0.0, 100.0)
                ?: 0.0
            // `toPlainString` avoids exponent notation after stripping zeros, so 100.0 shows as
            // "100", not "1E+2", and 37.5 stays "37.5".
            val percentText = BigDecimal.valueOf(percent).stripTrailingZeros().toPlainString()
            label(parent, "$percentText% completed", 13f, true, Color.parseColor("#174B93"))

            ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal).apply {
                // A scale of 1000 keeps one decimal place of the percent. For example, 37.5
                // becomes progress 375.
                max = 1000
                progress = (percent * 10).toInt()
                progressTintList = ColorStateList.valueOf(Color.parseColor("#174B93"))
                progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#E3EAF3"))
                contentDescription = "$percentText percent completed"
            }.also { bar ->
                parent.addView(
                    bar,
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(8)).apply { topMargin = dp(8) },
                )
            }
        }
    }

    private fun render(content: LinearLayout, report: JSONObject) {
        // Clears the loading message before the cards are built.
        content.removeAllViews()

        // Hero
        val hero = card(content, "")
        label(hero, "REPORT #${report.getLong("id")}", 12f, true, muted)
        label(hero, report.text("projectName"), 23f, true).setPadding(0, dp(8), 0, dp(12))
        // Draft status picks the amber badge and the continue button. Any other status gets the
        // green badge.
        val draft = report.text("status") == "DRAFT"
        label(hero, human(report.text("status")), 12f, true, Color.parseColor(if (draft) "#986A14" else "#217755"))
            .also { it.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); it.setBackgroundResource(if (draft) R.drawable.bg_status_pending else R.drawable.bg_status_approved); it.setPadding(dp(12), dp(6), dp(12), dp(6)) }
        field(hero, "Report date", ReportDates.date(report.text("reportDate")))
        field(hero, "Submitted by", "${report.text("staffName")} · ID ${report.text("staffId")}")
        if (draft) MaterialButton(requireContext()).apply {
            text = "Continue draft"; isAllCaps = false; cornerRadius = dp(12)
            setOnClickListener {
                // Reopens the draft in the wizard with its project and report ids, so the existing
                // report is continued instead of a new one being started.
                openWizard(report.getLong("projectId"), report.text("projectName"), report.getLong("id"))
            }
        }.also { hero.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) }) }

        // Labour
        val labour = card(content, "Contractors & labour")
        // A missing array is treated as empty.
        val contractors = report.optJSONArray("contractors")?.objects().orEmpty()
        if (contractors.isEmpty()) label(labour, "No contractors added", color = muted)
        contractors.forEachIndexed { index, contractor ->
            if (index > 0) divider(labour)
            label(labour, contractor.text("name"), 16f, true).setPadding(0, dp(12), 0, dp(12))
            val panel = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundResource(R.drawable.bg_project_icon); setPadding(dp(12), dp(12), dp(12), dp(12)) }
            labour.addView(panel)
            listOf(
                "Unskilled" to contractor.text("unskilled"),
                "Skilled" to contractor.text("skilled"),
                "Total" to contractor.text("total"),
            ).forEach { (name, value) ->
                LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }.also {
                    // Zero width with weight 1 gives the three counters equal columns.
                    panel.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    // Blank counts display as 0.
                    label(it, value.ifBlank { "0" }, 21f, true)
                    label(it, name, 11f, color = muted)
                }
            }
            if (contractor.text("workCompleted").isNotBlank()) field(labour, "Work completed summary", contractor.text("workCompleted"))
            // Work entries tied to this contractor are shown under the contractor's own counters.
            val assignedWork = ReportCodec.contractorWorkItems(report, contractor)
            if (assignedWork.isNotEmpty()) renderWorkEntries(labour, assignedWork)
        }

        // Progress
        val progress = card(content, "Work progress")
        field(progress, "Quality check", human(report.text("workProgress")))
        if (report.text("progressDescription").isNotBlank()) field(progress, "Quality notes", report.text("progressDescription"))
        // Entries with no contractor go in the progress card instead, under an explanatory note.
        val unassignedWork = ReportCodec.unassignedWorkItems(report)
        if (unassignedWork.isNotEmpty()) {
            field(progress, "Earlier work without a contractor", "These entries have no contractor assigned.")
            renderWorkEntries(progress, unassignedWork)
        }

        // Materials
        val materials = card(content, "Materials")
        field(materials, "Availability", human(report.text("materialAvailability")))
        field(materials, "Used today", report.text("materialUsedToday"))
        field(materials, "Required", report.text("materialRequired"))
        field(materials, "Priority", human(report.text("priority")))

        // Completion
        val completion = card(content, "Completion & remarks")
        field(completion, "Work completed", report.text("workCompleted"))
        field(completion, "Remarks", report.text("remarks"))

        // Photos
        val gallery = card(content, "Site photos")
        val images = report.optJSONArray("images")?.objects().orEmpty()
        if (images.isEmpty()) label(gallery, "No photos attached", color = muted)
        // Each photo gets its own status label and ImageView, so one failed download does not
        // affect the others.
        images.forEach { image ->
            val status = label(gallery, "Loading photo…", 12f, color = muted)
                .also { it.setPadding(0, dp(12), 0, dp(8)) }
            val imageView = ImageView(requireContext()).apply {
                adjustViewBounds = true
                contentDescription = image.text("filename")
            }.also { gallery.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            // A local function, so the retry listener can call the same request again for just
            // this photo.
            fun loadPhoto() {
                apiCall({ StaffApi.image(image.text("url")) }, {
                    status.text = "Photo unavailable. Tap to retry."
                    // The status label only becomes tappable after a failure.
                    status.setOnClickListener { loadPhoto() }
                }) { bitmap ->
                    imageView.setImageBitmap(bitmap)
                    status.text = image.text("filename")
                    // On success the label shows the filename and the retry listener is removed.
                    status.setOnClickListener(null)
                }
            }
            loadPhoto()
        }

        // Audit
        val timeline = card(content, "Report activity")
        // Timestamps go through `ReportDates.instant`, while the report date above uses
        // `ReportDates.date`.
        field(timeline, "Created", ReportDates.instant(report.text("createdAt")))
        field(timeline, "Submitted", ReportDates.instant(report.text("submittedAt")))
        field(timeline, "Last updated", ReportDates.instant(report.text("updatedAt")))
    }
}
