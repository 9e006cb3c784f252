/*
 * Holds one contractor's labour counts as text, plus a list of work entries that starts with one
 * blank WorkDone; call updateTotal after changing either count to keep totalLabour current.
 */
package com.tcc.staff.main.model

data class ContractorLabour(
    var contractorName: String = "",
    var totalLabour: String = "",
    var skilledLabour: String = "",
    var unskilledLabour: String = "",
    var workCompleted: String = "",
    val workEntries: MutableList<WorkDone> = mutableListOf(WorkDone())
) {
    // Total stays empty while both counts are blank; unparsable counts add as zero.
    fun updateTotal() {
        totalLabour = if (skilledLabour.isBlank() && unskilledLabour.isBlank()) {
            ""
        } else {
            // For example, skilled "5" and unskilled "x" gives "5".
            val skilled = skilledLabour.toLongOrNull() ?: 0L
            val unskilled = unskilledLabour.toLongOrNull() ?: 0L
            (skilled + unskilled).toString()
        }
    }
}
