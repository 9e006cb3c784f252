/*
 * Checks the report details screen of a saved draft. Every card shows the draft's values, and
 * Continue draft opens the wizard on the same project and report. A photo that failed to load can
 * be retried, and Back then returns to the dashboard. Both tests start from openDraftDetails,
 * which saves a draft with one uploaded photo and opens it from the dashboard's recent reports.
 */
package com.tcc.staff

import android.view.View
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import com.tcc.staff.ui.main.fragment.DashboardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReportServer
import stubs.runUntil
import stubs.texts

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @Test
    fun detailsShowEveryCardAndContinueDraft() {
        val (activity, content) = openDraftDetails()
        val texts = content.texts()
        // The labour total "7" is the 3 skilled plus 4 unskilled saved by openDraftDetails. The
        // work percentage 37.5 comes back as "37.5% completed".
        listOf("Riverside Towers Block A", "Draft", "Ravi Kumar · ID 7", "Build Co", "4", "3", "7", "Slab poured", "WORK 1", "Level 2 slab",
            "37.5% completed", "Average", "Minor cracks", "Next 5 days", "Cement 20 bags", "Steel", "Urgent", "2 units", "On track")
            .forEach { assertTrue("$it in $texts", it in texts) }
        assertTrue(texts.any { it.endsWith("site.png") })

        content.withText("Continue draft")!!.click()
        val args = activity.await<DailyReportFragment>().requireArguments()
        assertEquals(101L, args.getLong("PROJECT_ID"))
        // The report id is assigned by the server when the draft is saved, so only a positive
        // value is required.
        assertTrue(args.getLong("REPORT_ID") > 0)
    }

    @Test
    fun failedPhotoOffersTapToRetryAndBackReturns() {
        val (activity, content) = openDraftDetails(photosFail = true)
        // The server was stopped after the report itself was answered, so the photo request fails
        // and its tile offers a retry.
        runUntil { "Photo unavailable. Tap to retry." in content.texts() }
        // Restarting the server before the tap lets the retry load the photo.
        ReportServer.local.start()
        content.withText("Photo unavailable. Tap to retry.")!!.click()
        runUntil { content.texts().any { it.endsWith("site.png") } }
        activity.findViewById<View>(R.id.btnReportBack).click()
        activity.await<DashboardFragment>()
    }
}
