/*
 * Checks ReportDates. date and recent reformat ISO dates and times and return text they cannot
 * parse unchanged. instant shows an ISO instant in the device's time zone, or a dash when it is
 * blank.
 */
package com.tcc.staff

import com.tcc.staff.data.ReportDates
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportDatesTest {
    @Test
    fun formatsDatesAndTimesAndFallsBackToRawText() {
        assertEquals("05 Mar 2026", ReportDates.date("2026-03-05"))
        assertEquals("05/03/2026", ReportDates.date("05/03/2026"))
        // 14:30:15 becomes 02:30 PM: the seconds are dropped and the clock is 12-hour.
        assertEquals("05 Mar 2026 • 02:30 PM", ReportDates.recent("2026-03-05", "14:30:15"))
        assertEquals("yesterday • later", ReportDates.recent("yesterday", "later"))
    }

    @Test
    fun showsInstantsInTheDeviceZoneWithDashForBlank() {
        val zone = TimeZone.getDefault()
        try {
            // The default zone is changed for this test and restored in finally, so other tests
            // keep their own. 14:30 UTC is 20:00 at +5:30, shown as 08:00 PM.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            assertEquals("05 Mar 2026, 08:00 PM", ReportDates.instant("2026-03-05T14:30:00Z"))
            assertEquals("—", ReportDates.instant(" "))
            // A plain date is not an instant, so it comes back as given.
            assertEquals("2026-03-05", ReportDates.instant("2026-03-05"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
