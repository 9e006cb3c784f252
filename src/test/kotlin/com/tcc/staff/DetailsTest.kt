package com.tcc.staff

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.tcc.staff.data.StaffApi
import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.main.model.WorkDone
import com.tcc.staff.ui.main.DashboardActivity
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import com.tcc.staff.ui.main.fragment.DashboardFragment
import com.tcc.staff.ui.main.fragment.ReportDetailFragment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ReportServer
import stubs.runUntil
import stubs.texts

/** A photo file of the given format and size, as a picker would hand it over. */
fun photo(format: String = "png", width: Int = 40, height: Int = 30): Uri {
    val file = File.createTempFile("site", ".$format")
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file)
    return Uri.fromFile(file)
}

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    /** Opens a draft with one photo from the dashboard's recent reports; with [photosFail], the stand-in stops once the report is answered. */
    private fun openDraft(photosFail: Boolean = false): Pair<DashboardActivity, LinearLayout> {
        signedIn()
        val id = draft(101) {
            contractors += ContractorLabour("Build Co", "", "3", "4", "Slab poured", mutableListOf(WorkDone("Level 2 slab", 37.5)))
            qualityCheck = "Average"; qualityDescription = "Minor cracks"; materialAvailability = "For next 5 days"
            materialUsed = "Cement 20 bags"; materialRequired = "Steel"; priority = "Urgent"; completedWorkUnits = "2 units"; remarks = "On track"
        }.getLong("id")
        StaffApi.upload(id, photo())
        val activity = dashboard(R.id.nav_dashboard)
        val reports = activity.findViewById<LinearLayout>(R.id.dashboardReports)
        runUntil { "DRAFT" in reports.texts() }
        val server = ReportServer.local
        // Holding the stand-in's lock keeps the report's answer back until the stand-in is told to stop.
        synchronized(server) {
            reports.getChildAt(0).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (photosFail) server.stop()
        val content = activity.await<ReportDetailFragment>().requireView().findViewById<LinearLayout>(R.id.detailContent)
        runUntil { content.texts().none { it.startsWith("Loading") } }
        return activity to content
    }

    @Test
    fun detailsShowEveryCardAndContinueDraft() {
        val (activity, content) = openDraft()
        val texts = content.texts()
        listOf("Riverside Towers Block A", "Draft", "Ravi Kumar · ID 7", "Build Co", "4", "3", "7", "Slab poured", "WORK 1", "Level 2 slab",
            "37.5% completed", "Average", "Minor cracks", "Next 5 days", "Cement 20 bags", "Steel", "Urgent", "2 units", "On track")
            .forEach { assertTrue("$it in $texts", it in texts) }
        assertTrue(texts.any { it.endsWith("site.png") })

        content.withText("Continue draft")!!.click()
        val args = activity.await<DailyReportFragment>().requireArguments()
        assertEquals(101L, args.getLong("PROJECT_ID"))
        assertTrue(args.getLong("REPORT_ID") > 0)
    }

    @Test
    fun failedPhotoOffersTapToRetryAndBackReturns() {
        val (activity, content) = openDraft(photosFail = true)
        runUntil { "Photo unavailable. Tap to retry." in content.texts() }
        ReportServer.local.start()
        content.withText("Photo unavailable. Tap to retry.")!!.click()
        runUntil { content.texts().any { it.endsWith("site.png") } }
        activity.findViewById<View>(R.id.btnReportBack).click()
        activity.await<DashboardFragment>()
    }
}
