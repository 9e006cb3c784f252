/*
 * Runs a four-step daily-report wizard: it swaps one step fragment at a time into a container,
 * drives a step indicator of circles and connecting lines, and mirrors a ReportViewModel's state
 * onto the screen. On first creation it either loads an existing report by REPORT_ID or starts a
 * new one from PROJECT_ID and PROJECT_NAME. The current step is kept in the view model, so it
 * survives view recreation. Step fragments call its public methods to navigate and save. The state
 * observer then shows messages, disables input while busy, handles errors and, after submission,
 * replaces this screen with the report's detail view.
 */
package com.tcc.staff.ui.main.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.tcc.staff.R
import com.tcc.staff.data.ApiException
import com.tcc.staff.data.ReportState
import com.tcc.staff.data.ReportViewModel
import com.tcc.staff.data.Session
import com.tcc.staff.data.notice
import com.tcc.staff.data.showError
import com.tcc.staff.main.fragment.Step1LabourFragment
import com.tcc.staff.main.fragment.Step2WorkProgressFragment
import com.tcc.staff.main.fragment.Step3MaterialFragment
import com.tcc.staff.main.fragment.Step4ImagesFragment
import com.tcc.staff.main.model.DailyReportModel

class DailyReportFragment : Fragment(R.layout.fragment_daily_report) {
    /**
     * Scoped to this fragment, so the model, step and state outlive the fragment's view.
     */
    private val stateHolder by lazy { ViewModelProvider(this)[ReportViewModel::class.java] }
    val model: DailyReportModel get() = stateHolder.model
    /**
     * Kept in step with stateHolder.currentStep by showStep and restored from it in onViewCreated.
     */
    private var currentStep = 0
    /**
     * Created once per DailyReportFragment instance and reused each time that step is shown.
     */
    private val step1 by lazy { Step1LabourFragment() }
    private val step2 by lazy { Step2WorkProgressFragment() }
    private val step3 by lazy { Step3MaterialFragment() }
    private val step4 by lazy { Step4ImagesFragment() }
    /**
     * stepViews[i] is the circle for step i; lineFillViews[i] is the line joining step i to step
     * i+1, so it has one fewer entry.
     */
    private lateinit var stepViews: List<TextView>
    private lateinit var lineFillViews: List<View>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collect step views
        stepViews = listOf(
            view.findViewById(R.id.step1),
            view.findViewById(R.id.step2),
            view.findViewById(R.id.step3),
            view.findViewById(R.id.step4)
        )

        // Collect line fill views
        lineFillViews = listOf(
            view.findViewById(R.id.lineFill1),
            view.findViewById(R.id.lineFill2),
            view.findViewById(R.id.lineFill3)
        )

        view.findViewById<View>(R.id.btnClose).setOnClickListener {
            handleBackPress()
        }
        // Restored before the observer is registered, because the observer may call
        // showStep(currentStep).
        currentStep = stateHolder.currentStep
        view.findViewById<View>(R.id.btnSaveReportDraft).setOnClickListener { saveDraft() }

        stateHolder.state.observe(viewLifecycleOwner) { s ->
            view.findViewById<TextView>(R.id.reportState).apply {
                text = s.message.orEmpty()
                visibility = if (s.message.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            // Recursively disables the whole view tree, close and save buttons included, while a
            // request is running.
            setEnabled(view, !s.busy)
            val id = model.reportId
            // Once the model has an id, it is written into arguments so a recreated fragment
            // reloads this report instead of starting a blank one.
            if (!s.busy && id != null) arguments?.putLong("REPORT_ID", id)
            s.error?.let {
                // A 401 sends the user to sign in, and other errors are displayed; replacing the
                // state then clears the error so a later dispatch does not handle it again.
                if (it is ApiException && it.status == 401) Session.signIn() else showError(it)
                stateHolder.state.value = ReportState(message = "Your form is retained. Correct the issue or retry Save Draft.")
            }
            s.submittedId?.let { reportId ->
                notice("Report submitted")
                // Pops the wizard before pushing the detail screen, so Back from the detail screen
                // does not return to the submitted form; resetting the state stops submittedId
                // from being acted on twice.
                parentFragmentManager.popBackStack()
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, ReportDetailFragment().apply { arguments = bundleOf("REPORT_ID" to reportId) })
                    .addToBackStack(null).commit()
                stateHolder.state.value = ReportState()
            } ?: run {
                // Re-renders the current step only after a draft load or when the container is
                // empty (after view recreation), so ordinary state updates do not replace the step
                // shown.
                if (stateHolder.initialized && (s.message == "Draft loaded" || childFragmentManager.findFragmentById(R.id.stepContainer) == null)) showStep(currentStep)
            }
        }
        // Initialization runs once per view model and not while a load is already busy.
        if (!stateHolder.initialized && stateHolder.state.value?.busy != true) {
            // Defaults to 0 only when arguments is null; a value of 0 or less means a new report.
            val reportId = arguments?.getLong("REPORT_ID") ?: 0L
            if (reportId > 0) {
                stateHolder.load(reportId)
            } else {
                model.projectId = arguments?.getLong("PROJECT_ID") ?: 0L
                model.projectName = arguments?.getString("PROJECT_NAME").orEmpty()
                stateHolder.initialized = true; showStep(0)
            }
        }
    }

    private fun showStep(index: Int) {
        // Dismiss keyboard and clear focus before ANY transition
        view?.let {
            // Hides the keyboard before the swap so it does not stay open over fields from the old
            // step.
            val controller = WindowCompat.getInsetsController(requireActivity().window, it)
            controller.hide(WindowInsetsCompat.Type.ime())
            it.clearFocus()

            // index must be 0..3, otherwise the list lookup throws; for example, index 2 gives
            // "Step 3 of 4 · Materials".
            it.findViewById<TextView>(R.id.stepTitle).text = "Step ${index + 1} of 4 · " + listOf("Labour & work", "Quality check", "Materials", "Photos & submit")[index]
        }

        // Captured before overwriting so updateStepIndicator can tell the direction of travel.
        val previousIndex = currentStep
        currentStep = index
        stateHolder.currentStep = index

        // Any index above 2 maps to step4.
        val frag = when (index) { 0 -> step1; 1 -> step2; 2 -> step3; else -> step4 }
        childFragmentManager.beginTransaction()
            .replace(R.id.stepContainer, frag)
            .commit()

        updateStepIndicator(previousIndex, index)
    }

    private fun updateStepIndicator(previousIndex: Int, currentIndex: Int) {
        if (currentIndex > previousIndex) {
            // Going forward — animate line between previous and current step
            animateLineFill(previousIndex, currentIndex)
        } else if (currentIndex < previousIndex) {
            // Going backward — reset lines and update circles
            for (i in currentIndex until previousIndex) {
                setLineWidth(lineFillViews[i], 0)
            }
            updateCircle(currentIndex, false)
        }
        if (previousIndex == currentIndex) {
            updateCircle(currentIndex, false)
        }
    }

    private fun animateLineFill(fromIndex: Int, toIndex: Int) {
        // From the last step there is no outgoing line, so nothing animates.
        val lineView = lineFillViews.getOrNull(fromIndex) ?: return
        // Posting waits for layout so the parent track has a measured width; the line then grows
        // from 0 to that width over one second.
        lineView.post {
            val parentWidth = (lineView.parent as View).width
            ValueAnimator.ofInt(0, parentWidth).apply {
                duration = 1000
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    // Going back before the line fills stops it, so the reset line stays empty.
                    if (currentStep < toIndex) return@addUpdateListener animation.cancel()
                    val w = animation.animatedValue as Int
                    // Reassigning layoutParams makes the view lay itself out again with the new
                    // width.
                    lineView.layoutParams = lineView.layoutParams.also { it.width = w }
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Activate target circle after line fills, unless the user went back meanwhile
                        if (currentStep >= toIndex) updateCircle(toIndex, true)
                    }
                })
                start()
            }
        }
    }

    private fun setLineWidth(line: View, width: Int) {
        line.layoutParams = line.layoutParams.also { it.width = width }
    }

    private fun updateCircle(index: Int, animate: Boolean) {
        val tv = stepViews.getOrNull(index) ?: return
        // Previous steps and the current step become active
        // Future steps become inactive
        tv.setBackgroundResource(R.drawable.bg_step_active)
        tv.setTextColor(Color.WHITE)

        // Circles up to and including index turn active with white text, and later circles turn
        // grey and inactive.
        stepViews.forEachIndexed { i, label ->
            if (i <= index) {
                label.setBackgroundResource(R.drawable.bg_step_active)
                label.setTextColor(Color.WHITE)
            } else {
                label.setBackgroundResource(R.drawable.bg_step_inactive)
                label.setTextColor(Color.parseColor("#999999"))
            }
        }
    }

    /**
     * Does nothing on the last step.
     */
    fun goToNextStep() { if (currentStep < 3) showStep(currentStep + 1) }

    fun goToPreviousStep() {
        handleBackPress()
    }

    /**
     * On step 0, Back closes the wizard; otherwise it moves back one step.
     */
    private fun handleBackPress() {
        if (currentStep > 0) {
            showStep(currentStep - 1)
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * The outcome comes back through the state observer, whose submittedId branch opens the detail
     * screen.
     */
    fun submitReport() { stateHolder.save(true) }

    fun saveDraft() {
        requireView().clearFocus()
        // Not initialized yet: load the existing report instead of saving
        if (!stateHolder.initialized) {
            // With no report id and no initialization, nothing is loaded or saved.
            val reportId = arguments?.getLong("REPORT_ID") ?: 0L
            if (reportId > 0) stateHolder.load(reportId)
        } else {
            stateHolder.save()
        }
    }

    fun removePhoto(id: Long) { stateHolder.removePhoto(id) }

    /**
     * Returns false when no state has been posted yet.
     */
    fun isBusy(): Boolean = stateHolder.state.value?.busy == true

    private fun setEnabled(view: View, enabled: Boolean) { view.isEnabled = enabled; if (view is ViewGroup) repeat(view.childCount) { setEnabled(view.getChildAt(it), enabled) } }
}
