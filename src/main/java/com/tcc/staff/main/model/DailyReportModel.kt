/*
 * Holds one daily site report as mutable fields, each with a default, so an empty report can be
 * built and filled in later; labour counts and work units are kept as text.
 */
package com.tcc.staff.main.model

import android.net.Uri
import org.json.JSONObject

/**
 * copy() reuses the same list objects, so editing a copy's lists also changes the original's.
 */
data class DailyReportModel(
    var projectName: String = "",
    var projectId: Long = 0,
    var reportId: Long? = null,
    val uploadedImages: MutableList<JSONObject> = mutableListOf(),
    var reportDate: String = "",
    var totalLabour: String = "",
    var skilledLabour: String = "",
    var unskilledLabour: String = "",
    val contractors: MutableList<ContractorLabour> = mutableListOf(),
    var qualityCheck: String = "",
    var qualityDescription: String = "",
    val workEntries: MutableList<WorkDone> = mutableListOf(),
    var materialAvailability: String = "",
    var materialUsed: String = "",
    var materialRequired: String = "",
    var priority: String = "Normal",
    var completedWorkUnits: String ="",
    var siteImages: MutableList<Uri> = mutableListOf(),
    var remarks: String = ""
)
