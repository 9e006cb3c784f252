/*
 * Holds one work entry: a description and a percentage value.
 */
package com.tcc.staff.main.model

data class WorkDone(
    var description: String = "",
    var percentage: Double = 0.0
)
