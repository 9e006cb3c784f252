/*
 * Immutable value pairing a report's date, summary and status as plain strings, compared by
 * content.
 */
package com.tcc.staff.ui.main.model

data class SubmittedReport(
    val date: String,
    val summary: String,
    val status: String
)
