/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.tcc.staff.ui.main.fragment

class ReportDetailFragmentExternalSyntheticBackportWithForwarding0
