/*
 * Immutable history entry holding date parts, title and status as strings; reportId defaults to
 * zero when omitted.
 */
package com.tcc.staff.ui.main.model

data class HistoryItem(
    val day: String,
    val month: String,
    val title: String,
    val submittedOn: String,
    val status: String,
    val reportId: Long = 0
)
