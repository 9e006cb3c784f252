/*
 * Checks ReportCodec in both directions and ContractorLabour's total. body turns a
 * DailyReportModel into the save request: it maps labels to server codes, trims text, drops blank
 * rows, and refuses unsaveable models with a message. restore fills a model from a saved report
 * and shares work items out to their contractors. labour builds a project 101 model with one
 * contractor, the given skilled count and the given work rows.
 */
package com.tcc.staff

import com.tcc.staff.data.ReportCodec
import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.main.model.WorkDone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportCodecTest {
    /**
     * Every count except skilled is left blank, so the contractor's total comes from skilled
     * alone.
     */
    private fun labour(skilled: String = "3", vararg work: WorkDone) =
        DailyReportModel(projectId = 101).apply { contractors += ContractorLabour("Build Co", "", skilled, "", "", work.toMutableList()) }

    @Test
    fun bodyMapsLabelsTrimsTextAndDropsBlankRows() {
        // WorkDone() with no arguments is a blank work row, and the added ContractorLabour() is a
        // blank contractor. Both are dropped, leaving one contractor with one work item.
        val model = labour("3", WorkDone("Slab", 50.10), WorkDone()).apply {
            contractors += ContractorLabour()
            qualityCheck = "Not Checked"; materialAvailability = "Less than 3 days"; priority = "Urgent"; remarks = "  tidy  "
        }
        val body = ReportCodec.body(model)
        assertEquals(101L, body.getLong("projectId"))
        // Labels become upper-case codes, so "Not Checked" is sent as NOT_CHECKED and "Less than 3
        // days" as LESS_THAN_3_DAYS. The quality check is sent under the key workProgress, and
        // remarks lose their surrounding spaces.
        assertEquals(listOf("NOT_CHECKED", "LESS_THAN_3_DAYS", "URGENT", "tidy"), listOf("workProgress", "materialAvailability", "priority", "remarks").map(body::getString))
        val contractors = body.getJSONArray("contractors")
        assertEquals(1, contractors.length())
        val contractor = contractors.getJSONObject(0)
        assertEquals(3, contractor.getInt("skilled"))
        // A blank unskilled count is sent as JSON null, not 0, and the total is still 3.
        assertTrue(contractor.isNull("unskilled"))
        assertEquals(3, contractor.getInt("total"))
        // 50.10 is written as 50.1, and the blank work row no longer appears.
        assertEquals("""[{"description":"Slab","quantityPercent":50.1}]""", contractor.getJSONArray("workItems").toString())

        // With quality "Excellent", workProgress is null. Priority "Low" is sent as NORMAL.
        val plain = ReportCodec.body(DailyReportModel(projectId = 1, qualityCheck = "Excellent", priority = "Low"))
        assertTrue(plain.isNull("workProgress"))
        assertEquals("NORMAL", plain.getString("priority"))
    }

    @Test
    fun bodyRefusesWhatCannotBeSaved() {
        // Each model breaks one rule, and body throws IllegalArgumentException with the message
        // beside it. The cases are: no project set; 12.345 with three decimals; a description of
        // only a space; a count of -1; report-level work with no contractor; and 5001 characters
        // of remarks, one over the limit.
        mapOf(
            DailyReportModel() to "Please select an assigned project",
            labour("3", WorkDone("Slab", 12.345)) to "Work percentage must be 0\u2013100 with up to 2 decimal places",
            labour("3", WorkDone(" ", 10.0)) to "Please describe each populated work entry",
            labour("-1") to "Labour counts must be non-negative whole numbers",
            labour().apply { workEntries += WorkDone("Old", 5.0) } to
                "This older draft has work without a contractor. Ask your administrator to assign that work before saving.",
            labour().apply { remarks = "x".repeat(5001) } to "Text exceeds 5000 characters",
        ).forEach { (model, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { ReportCodec.body(model) }.message)
        }
    }

    @Test
    fun restoreSplitsWorkBetweenContractorsAndLeftovers() {
        // Contractor 11 gets its work from the report's workItems by contractorId, and contractor
        // 12 from its own nested workItems. One item points at unknown contractor 99, and one has
        // no contractorId.
        val report = JSONObject("""{"id": 5, "projectId": 101, "projectName": "P", "reportDate": "2026-03-05",
            "workProgress": "GOOD", "materialAvailability": "NEXT_7_DAYS", "priority": "URGENT", "remarks": null,
            "contractors": [{"id": 11, "name": "A", "skilled": 2, "unskilled": 1, "total": 3},
                            {"id": 12, "name": "B", "workItems": [{"description": "nested", "quantityPercent": 20}]}],
            "workItems": [{"contractorId": 11, "description": "mine", "quantityPercent": 40},
                          {"contractorId": 99, "description": "orphan", "quantityPercent": 10}, {"description": "no id"}],
            "images": [{"id": 1}]}""")
        // The stale contractor shows that restore replaces the model's contractors rather than
        // adding to them.
        val model = DailyReportModel(contractors = mutableListOf(ContractorLabour("stale")))
        ReportCodec.restore(report, model)
        assertEquals(listOf("A" to listOf(WorkDone("mine", 40.0)), "B" to listOf(WorkDone("nested", 20.0))),
            model.contractors.map { it.contractorName to it.workEntries })
        // Contractor A's total is read from the report, 3, and is not recomputed from its counts.
        assertEquals("3", model.contractors[0].totalLabour)
        // Items whose contractorId matches no contractor, or that lack one, become report-level
        // work entries. A missing quantityPercent reads as 0.0.
        assertEquals(listOf(WorkDone("orphan", 10.0), WorkDone("no id", 0.0)), model.workEntries)
        // Codes come back as labels: GOOD becomes "Good", NEXT_7_DAYS becomes "For next 7 days"
        // and URGENT becomes "Urgent". A null remarks becomes an empty string.
        assertEquals(listOf("Good", "For next 7 days", "Urgent", ""), listOf(model.qualityCheck, model.materialAvailability, model.priority, model.remarks))
        assertEquals(1, model.uploadedImages.size)

        // With only one contractor in the report, items with a missing or null contractorId both
        // go to it, so none stay unassigned.
        val lone = JSONObject("""{"contractors": [{"id": 11}], "workItems": [{"description": "no id"}, {"contractorId": null, "description": "null id"}]}""")
        assertEquals(2, ReportCodec.contractorWorkItems(lone, lone.getJSONArray("contractors").getJSONObject(0)).size)
        assertEquals(0, ReportCodec.unassignedWorkItems(lone).size)
    }

    @Test
    fun totalAddsCountsReadingOthersAsZeroAndStaysBlankWithoutCounts() {
        // updateTotal adds the two counts, so 3 + 4 gives "7". A count that is not a number reads
        // as 0, so 5 + "x" gives "5". When both counts are blank, the total stays blank rather
        // than "0".
        assertEquals(listOf("7", "5", ""), listOf("3" to "4", "5" to "x", "" to " ").map { (skilled, unskilled) ->
            ContractorLabour(skilledLabour = skilled, unskilledLabour = unskilled).apply { updateTotal() }.totalLabour
        })
    }
}
