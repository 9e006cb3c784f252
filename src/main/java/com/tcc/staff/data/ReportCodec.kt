/*
 * Converts between the daily report form model and the server's JSON. body validates the form and
 * builds the request, and restore fills the model back from a fetched report. Both rely on the
 * label-to-code maps, and restore uses contractorWorkItems and unassignedWorkItems to split a
 * report's work between its contractors and a leftover list. Validation failures surface as
 * IllegalArgumentException messages meant for the user.
 */
package com.tcc.staff.data

import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.main.model.WorkDone
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object ReportCodec {
    /**
     * Keys are form labels and values are API codes. restore reverses the lookup, so an unknown
     * code becomes an empty label.
     */
    val progress = linkedMapOf("Good" to "GOOD", "Average" to "AVERAGE", "Poor" to "POOR", "Not Checked" to "NOT_CHECKED")
    val availability = linkedMapOf(
        "For next 7 days" to "NEXT_7_DAYS", "For next 5 days" to "NEXT_5_DAYS",
        "For next 3 days" to "NEXT_3_DAYS", "Less than 3 days" to "LESS_THAN_3_DAYS",
        "Not Available" to "NOT_AVAILABLE")

    // A work entry with no description and a zero percentage counts as unfilled.
    private fun empty(entry: WorkDone) = entry.description.isBlank() && entry.percentage == 0.0

    fun body(model: DailyReportModel): JSONObject {
        require(model.projectId > 0) { "Please select an assigned project" }
        require(model.contractors.size <= 1000) { "Maximum 1000 contractors" }
        // Unassigned work, which restore puts into workEntries, blocks saving until it belongs to
        // a contractor.
        require(model.workEntries.isEmpty()) {
            "This older draft has work without a contractor. Ask your administrator to assign that work before saving."
        }
        // Only filled entries count toward the limit; empty ones are dropped below and never sent.
        val totalWork = model.contractors.sumOf { contractor -> contractor.workEntries.count { !empty(it) } }
        require(totalWork <= 1000) { "Maximum 1000 work entries across all contractors" }
        val contractors = JSONArray()
        model.contractors.forEach { labour ->
            labour.updateTotal()
            val displayedWork = labour.workEntries.filterNot(::empty)
            // A contractor row with every field blank and no filled work is skipped entirely. The
            // total field is not considered here.
            if (labour.contractorName.isBlank() && labour.skilledLabour.isBlank() && labour.unskilledLabour.isBlank() &&
                labour.workCompleted.isBlank() && displayedWork.isEmpty()) return@forEach
            val contractorWork = JSONArray().apply { displayedWork.forEach {
                val percentage = it.percentage
                // Two decimals are judged after trimming zeros: 50.10 becomes 50.1 with scale 1
                // and passes, while 12.345 has scale 3 and fails.
                require(percentage.isFinite() && percentage in 0.0..100.0 &&
                    BigDecimal.valueOf(percentage).stripTrailingZeros().scale() <= 2) {
                    "Work percentage must be 0\u2013100 with up to 2 decimal places"
                }
                // An entry with a nonzero percentage but a blank description counts as filled, so
                // it stops here.
                require(it.description.isNotBlank()) { "Please describe each populated work entry" }
                put(JSONObject()
                .put("description", limited(it.description, 5000)).put("quantityPercent", it.percentage)) } }
            contractors.put(JSONObject()
                .put("name", limited(labour.contractorName, 150))
                .put("skilled", labourCount(labour.skilledLabour))
                .put("unskilled", labourCount(labour.unskilledLabour))
                .put("workCompleted", limited(labour.workCompleted, 5000))
                .put("workItems", contractorWork)
                .apply { if (labour.totalLabour.isNotBlank()) put("total", labourCount(labour.totalLabour)) })
        }
        // Unknown labels become JSON null, and any priority other than Urgent is sent as NORMAL.
        return JSONObject().put("projectId", model.projectId).put("contractors", contractors)
            .put("workProgress", progress[model.qualityCheck] ?: JSONObject.NULL)
            .put("progressDescription", limited(model.qualityDescription, 2000))
            .put("materialAvailability", availability[model.materialAvailability] ?: JSONObject.NULL)
            .put("materialUsedToday", limited(model.materialUsed, 5000))
            .put("materialRequired", limited(model.materialRequired, 5000))
            .put("priority", if (model.priority == "Urgent") "URGENT" else "NORMAL")
            .put("workCompleted", limited(model.completedWorkUnits, 5000))
            .put("remarks", limited(model.remarks, 5000))
    }

    /**
     * The limit applies to the untrimmed length, so surrounding spaces count, but only the trimmed
     * text is stored.
     */
    private fun limited(value: String, maximum: Int): String {
        require(value.length <= maximum) { "Text exceeds $maximum characters" }
        return value.trim()
    }

    /**
     * Returns JSON null for blank input. "12" gives 12, while "-1" or "1.5" throw.
     */
    private fun labourCount(value: String): Any {
        if (value.isBlank()) return JSONObject.NULL
        return value.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("Labour counts must be non-negative whole numbers")
    }

    /**
     * Nested workItems win. Otherwise, top-level items match on a positive contractor id, and a
     * lone contractor also claims items with a missing or null contractorId. The defaults -1 and
     * -2 keep a missing id from ever matching a missing contractorId.
     */
    fun contractorWorkItems(report: JSONObject, contractor: JSONObject): List<JSONObject> {
        contractor.optJSONArray("workItems")?.let { return it.objects() }
        val id = contractor.optLong("id", -1)
        val onlyContractor = report.optJSONArray("contractors")?.length() == 1
        return report.optJSONArray("workItems")?.objects().orEmpty().filter { item ->
            (id > 0 && item.optLong("contractorId", -2) == id) ||
                (onlyContractor && (!item.has("contractorId") || item.isNull("contractorId")))
        }
    }

    /**
     * The complement of contractorWorkItems: items whose contractorId matches no contractor. The
     * exception is id-less items, which a lone contractor without nested workItems would claim.
     */
    fun unassignedWorkItems(report: JSONObject): List<JSONObject> {
        val contractors = report.optJSONArray("contractors")?.objects().orEmpty()
        val known = contractors.mapNotNull { it.optLong("id", -1).takeIf { id -> id > 0 } }.toSet()
        return report.optJSONArray("workItems")?.objects().orEmpty().filterNot { item ->
            known.contains(item.optLong("contractorId", -2)) ||
                (contractors.size == 1 && !contractors[0].has("workItems") &&
                    (!item.has("contractorId") || item.isNull("contractorId")))
        }
    }

    fun restore(json: JSONObject, model: DailyReportModel) {
        // getLong throws when id or projectId is absent, unlike the lenient text reads below.
        model.reportId = json.getLong("id"); model.projectId = json.getLong("projectId")
        model.projectName = json.text("projectName"); model.reportDate = json.text("reportDate")
        model.qualityCheck = progress.entries.firstOrNull { it.value == json.text("workProgress") }?.key.orEmpty()
        model.qualityDescription = json.text("progressDescription")
        model.materialAvailability = availability.entries.firstOrNull {
            it.value == json.text("materialAvailability") }?.key.orEmpty()
        model.materialUsed = json.text("materialUsedToday"); model.materialRequired = json.text("materialRequired")
        model.priority = if (json.text("priority") == "URGENT") "Urgent" else "Normal"
        model.completedWorkUnits = json.text("workCompleted"); model.remarks = json.text("remarks")
        // Lists are cleared before refilling, so restore replaces rather than merges earlier
        // content.
        model.contractors.clear(); json.optJSONArray("contractors")?.objects().orEmpty().forEach { labour ->
            model.contractors += ContractorLabour(labour.text("name"), labour.text("total"),
                labour.text("skilled"), labour.text("unskilled"), labour.text("workCompleted"),
                contractorWorkItems(json, labour)
                    .map { WorkDone(it.text("description"), it.optDouble("quantityPercent", 0.0)) }
                    .toMutableList())
        }
        model.workEntries.clear(); model.workEntries += unassignedWorkItems(json)
            .map { WorkDone(it.text("description"), it.optDouble("quantityPercent", 0.0)) }
        model.uploadedImages.clear(); model.uploadedImages += json.optJSONArray("images")?.objects().orEmpty()
    }
}
