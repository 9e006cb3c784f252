/*
 * Snapshot of one report operation: progress, outcome message, failure or submitted id.
 */
package com.tcc.staff.data

data class ReportState(
    val busy: Boolean = false,
    val message: String = "",
    val error: Throwable? = null,
    val submittedId: Long? = null
)
