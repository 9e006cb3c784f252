package com.tcc.staff

import android.view.KeyEvent
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.openWizard
import com.tcc.staff.main.fragment.Step1LabourFragment
import com.tcc.staff.main.fragment.Step2WorkProgressFragment
import com.tcc.staff.main.fragment.Step3MaterialFragment
import com.tcc.staff.main.fragment.Step4ImagesFragment
import com.tcc.staff.ui.main.DashboardActivity
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import com.tcc.staff.ui.main.fragment.ReportDetailFragment
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.runUntil
import stubs.texts

/** The wizard in a dashboard, opened from the project card at [index]. */
fun wizard(index: Int = 0): Pair<DashboardActivity, DailyReportFragment> {
    // Opens a dashboard on its first tab, whose project cards lead into the wizard.
    val activity = dashboard(R.id.nav_dashboard)
    val projects = activity.findViewById<LinearLayout>(R.id.projectsContainer)
    // The signed-in seed user has two assigned projects, so both cards must be present before one
    // is tapped.
    runUntil { projects.childCount == 2 }
    projects.getChildAt(index).click()
    // The type for await comes from the return type: the wizard fragment.
    return activity to activity.await()
}

/** The step that the wizard shows, once it is shown. */
inline fun <reified T : Fragment> DailyReportFragment.step(): View {
    // The container may still hold the previous step, or the new step may not have its view yet,
    // so this waits for both.
    runUntil { (childFragmentManager.findFragmentById(R.id.stepContainer) as? T)?.view != null }
    return childFragmentManager.findFragmentById(R.id.stepContainer)!!.requireView()
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** The message of the error dialog that is showing, which it then closes. */
fun errorDialog(): String {
    // Waits for a showing dialog. A dismissed dialog stays the latest one but no longer shows, so
    // each call waits for a new dialog.
    runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // Dismissing the dialog before returning lets the next errorDialog call tell a new dialog from
    // this one.
    return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
}

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    /** Fills the four steps of a new report as a user would, checking each step's rule on the way. */
    private fun fillSteps(wizard: DailyReportFragment, percent: String? = null): View {
        val step1 = wizard.step<Step1LabourFragment>()
        // Without an item animator, expanded and removed rows take their final state at once, so
        // the holders can be checked straight away.
        val rows = step1.findViewById<RecyclerView>(R.id.rvContractors).apply { itemAnimator = null }
        fun expanded(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.contractorFields).isShown
        step1.findViewById<View>(R.id.btnAddContractor).click()
        // Adding a contractor collapses the first row and expands the new one, so only one row is
        // open at a time.
        assertEquals(listOf(false, true), listOf(expanded(0), expanded(1)))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.contractorHeader).click()
        // Tapping the first row's header reverses the state: the first row opens and the second
        // closes.
        assertEquals(listOf(true, false), listOf(expanded(0), expanded(1)))
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnRemoveContractor).click()
        // Removing the second row also removes it from the shared model, leaving one contractor.
        assertEquals(1, wizard.model.contractors.size)
        step1.findViewById<View>(R.id.btnNext).click()
        // With the row's fields empty, Next stays on this step and gives the toast.
        assertEquals("Fill each contractor name, skilled and unskilled labour counts", ShadowToast.getTextOfLatestToast())
        step1.type(R.id.etContractorName, "Build Co"); step1.type(R.id.etRowSkilled, "3"); step1.type(R.id.etRowUnskilled, "4")
        // The total is worked out from the two counts: 3 skilled plus 4 unskilled gives 7.
        assertEquals("7", step1.findViewById<EditText>(R.id.etRowTotal).text.toString())
        step1.type(R.id.etWorkDescription, "Level 2 slab"); step1.type(R.id.etWorkPercentage, percent ?: "50")
        val slider = step1.findViewById<SeekBar>(R.id.seekWorkPercentage)
        // The slider follows the typed value truncated to a whole number: "12.345" gives 12, and
        // the default "50" gives 50.
        assertEquals((percent ?: "50").toDouble().toInt(), slider.progress)
        if (percent == null) {
            // The user moves the slider one step, and the field follows.
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            // One key step on the slider adds 1, so 50 becomes 51 and the field is rewritten.
            assertEquals("51", step1.findViewById<EditText>(R.id.etWorkPercentage).text.toString())
        }
        step1.findViewById<View>(R.id.btnNext).click()

        val step2 = wizard.step<Step2WorkProgressFragment>()
        step2.findViewById<RadioButton>(R.id.rbPoor).performClick()
        step2.findViewById<View>(R.id.btnNext).click()
        // Choosing Poor makes the quality description required, so Next shows an error on its
        // layout.
        assertEquals("Please describe the quality issue", step2.findViewById<TextInputLayout>(R.id.qualityDescriptionLayout).error)
        step2.type(R.id.etQualityDescription, "Honeycombing on column C4")
        step2.findViewById<View>(R.id.btnNext).click()

        val step3 = wizard.step<Step3MaterialFragment>()
        step3.findViewById<RadioButton>(R.id.rbNotAvailable).performClick()
        assertTrue(step3.findViewById<RadioButton>(R.id.rbUrgent).isChecked)
        // Marking material as not available forces Urgent priority and locks the Normal choice.
        assertFalse(step3.findViewById<RadioButton>(R.id.rbNormal).isEnabled)
        step3.type(R.id.etMaterialRequired, "Cement 40 bags")
        step3.findViewById<View>(R.id.btnNext).click()

        val step4 = wizard.step<Step4ImagesFragment>()
        step4.type(R.id.etCompletedWorkUnits, "2 units"); step4.type(R.id.etRemarks, "Crane due Monday")
        return step4
    }

    @Test
    fun newReportSavesDraftTwiceThenSubmitsToDetails() {
        signedIn()
        val (activity, wizard) = wizard()
        val step4 = fillSteps(wizard)
        wizard.requireView().findViewById<View>(R.id.btnSaveReportDraft).click()
        // The first save is finished once the model holds the report id that the server assigned
        // and the wizard is no longer busy.
        runUntil { wizard.model.reportId != null && !wizard.isBusy() }
        val id = wizard.model.reportId!!
        step4.type(R.id.etRemarks, "Crane due Tuesday")
        wizard.requireView().findViewById<View>(R.id.btnSaveReportDraft).click()
        runUntil { !wizard.isBusy() }
        assertEquals("Crane due Tuesday", StaffApi.detail(id).getString("remarks"))
        // The second save updated the same report, and the history still counts one report, so no
        // duplicate was made.
        assertEquals(1L, StaffApi.history(0).getLong("totalElements"))

        step4.findViewById<View>(R.id.btnSubmit).click()
        val content = activity.await<ReportDetailFragment>().requireView().findViewById<LinearLayout>(R.id.detailContent)
        // Submitting opens the details screen, which shows the submitted status and the
        // contractor's name.
        runUntil { "Submitted" in content.texts() && "Build Co" in content.texts() }
        val report = StaffApi.detail(id)
        assertEquals("SUBMITTED", report.getString("status"))
        assertEquals("POOR", report.getString("workProgress"))
        assertEquals("NOT_AVAILABLE", report.getString("materialAvailability"))
        assertEquals("URGENT", report.getString("priority"))
        // The slider step stored 51, not the typed 50.
        assertEquals(51.0, report.getJSONArray("contractors").getJSONObject(0).getJSONArray("workItems").getJSONObject(0).getDouble("quantityPercent"), 0.0)
    }

    @Test
    fun codecMessageAndSecondSubmissionShowErrorDialogAndKeepForm() {
        signedIn()
        // A report for project 101 is submitted today before the wizard opens on the first card,
        // which is that same project.
        StaffApi.submit(draft(101).getLong("id"))
        val (_, wizard) = wizard()
        val step4 = fillSteps(wizard, percent = "12.345")
        step4.findViewById<View>(R.id.btnSubmit).click()
        assertEquals("Work percentage must be 0\u2013100 with up to 2 decimal places", errorDialog())
        assertEquals("Your form is retained. Correct the issue or retry Save Draft.", wizard.requireView().findViewById<TextView>(R.id.reportState).text)
        assertEquals("Crane due Monday", wizard.model.remarks)

        // Setting the model directly to two decimals gets past that check, so this submission
        // reaches the server.
        wizard.model.contractors[0].workEntries[0].percentage = 12.34
        step4.findViewById<View>(R.id.btnSubmit).click()
        assertEquals("A report for this project was already submitted today. Only one submission per day is allowed.", errorDialog())
        // The report id is set, so the draft was saved, but the server's one-submission-per-day
        // rule left it a draft.
        assertEquals("DRAFT", StaffApi.detail(wizard.model.reportId!!).getString("status"))
    }

    @Test
    fun continuedDraftLoadsEditsAndSavesTheSameReport() {
        // The values expected below are those of the draft that these details come from.
        val (activity, content) = openDraftDetails()
        content.withText("Continue draft")!!.click()
        val wizard = activity.await<DailyReportFragment>()
        val step1 = wizard.step<Step1LabourFragment>()
        assertEquals("Build Co", step1.findViewById<EditText>(R.id.etContractorName).text.toString())
        assertEquals("37.5", step1.findViewById<EditText>(R.id.etWorkPercentage).text.toString())
        step1.type(R.id.etContractorName, "Build Co Ltd")
        step1.findViewById<View>(R.id.btnNext).click()
        val step2 = wizard.step<Step2WorkProgressFragment>()
        assertTrue(step2.findViewById<RadioButton>(R.id.rbAverage).isChecked)
        assertEquals("Minor cracks", step2.findViewById<EditText>(R.id.etQualityDescription).text.toString())
        step2.findViewById<View>(R.id.btnNext).click()
        val step3 = wizard.step<Step3MaterialFragment>()
        assertTrue(step3.findViewById<RadioButton>(R.id.rbAvail5).isChecked && step3.findViewById<RadioButton>(R.id.rbUrgent).isChecked)
        step3.findViewById<View>(R.id.btnNext).click()
        val step4 = wizard.step<Step4ImagesFragment>()
        // The draft's one stored photo is counted against the limit of ten.
        assertEquals("1 / 10", step4.findViewById<TextView>(R.id.tvImageCount).text)
        assertEquals("On track", step4.findViewById<EditText>(R.id.etRemarks).text.toString())

        wizard.requireView().findViewById<View>(R.id.btnSaveReportDraft).click()
        runUntil { !wizard.isBusy() }
        val report = StaffApi.detail(wizard.model.reportId!!)
        assertEquals("Build Co Ltd", report.getJSONArray("contractors").getJSONObject(0).getString("name"))
        assertEquals(1, report.getJSONArray("images").length())
        // Saving kept the photo and the report count, so the edit went to the same report.
        assertEquals(1L, StaffApi.history(0).getLong("totalElements"))
    }

    @Test
    fun submittedReportCannotBeEdited() {
        signedIn()
        val id = StaffApi.submit(draft(101).getLong("id")).getLong("id")
        val activity = dashboard(R.id.nav_dashboard)
        // Opening the wizard on a submitted report's id shows an error dialog instead of the form.
        activity.shown()!!.openWizard(101, "Riverside Towers Block A", id)
        assertEquals("Submitted reports cannot be edited", errorDialog())
    }
}
