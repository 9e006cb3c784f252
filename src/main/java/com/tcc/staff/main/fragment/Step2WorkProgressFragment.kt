/*
 * Runs the second daily-report step. It records a quality-check choice into the parent
 * DailyReportFragment's shared model, plus an issue description when the choice is anything but
 * "Good". The radio group and the text field write to the model as they change. saveData copies
 * both again before leaving by Back or Next, and it trims the description. A choice is stored as
 * the radio button's visible text, and a saved value is restored by matching that same text.
 */
package com.tcc.staff.main.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.tcc.staff.R
import com.tcc.staff.ui.main.fragment.DailyReportFragment

class Step2WorkProgressFragment : Fragment(R.layout.fragment_step2_work_progress) {

    private val host: DailyReportFragment?
        get() = parentFragment as? DailyReportFragment

    private lateinit var rgQuality: RadioGroup
    private lateinit var qualityDescLayout: TextInputLayout
    private lateinit var etQualityDesc: TextInputEditText

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rgQuality = view.findViewById(R.id.rgQualityCheck)
        qualityDescLayout = view.findViewById(R.id.qualityDescriptionLayout)
        etQualityDesc = view.findViewById(R.id.etQualityDescription)

        // The view fields are assigned before this return, so later uses never meet an
        // uninitialized lateinit.
        val m = host?.model ?: return

        etQualityDesc.setText(m.qualityDescription)
        // The change listener is attached only below, so restoring the radio does not fire it.
        selectRadioForValue(m.qualityCheck)
        // For a blank or "Good" value, this also empties the description restored just above.
        updateQualityDescVisibility(m.qualityCheck)

        // An id with no matching button gives an empty string, which hides the description field.
        rgQuality.setOnCheckedChangeListener { group, checkedId ->
            val selectedText = group.findViewById<RadioButton>(checkedId)?.text?.toString() ?: ""
            updateQualityDescVisibility(selectedText)
            m.qualityCheck = selectedText
        }

        etQualityDesc.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clear any stale error as soon as the user starts typing
                qualityDescLayout.error = null
                // Every edit is mirrored into the model untrimmed, including the clearing done
                // when the field is hidden.
                m.qualityDescription = s?.toString() ?: ""
            }
        })

        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            saveData()
            host?.goToPreviousStep()
        }

        view.findViewById<View>(R.id.btnNext).setOnClickListener {
            if (rgQuality.checkedRadioButtonId == View.NO_ID) {
                Toast.makeText(requireContext(), "Please select quality check status", Toast.LENGTH_SHORT).show()
            } else if (qualityDescLayout.visibility == View.VISIBLE && etQualityDesc.text.isNullOrBlank()) {
                qualityDescLayout.error = "Please describe the quality issue"
            } else {
                saveData()
                host?.goToNextStep()
            }
        }
    }

    private fun updateQualityDescVisibility(selected: String) {
        // "Good" or "" hides the field; any other label shows it.
        val show = selected.isNotBlank() && selected != "Good"
        qualityDescLayout.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) {
            qualityDescLayout.error = null
            // Clearing the text also fires the watcher, which writes an empty description to the
            // model.
            etQualityDesc.setText("")
        }
    }

    private fun saveData() {
        if (!this::rgQuality.isInitialized) return
        val m = host?.model ?: return

        val selectedId = rgQuality.checkedRadioButtonId
        m.qualityCheck = if (selectedId == View.NO_ID) "" else view?.findViewById<RadioButton>(selectedId)?.text?.toString() ?: ""
        m.qualityDescription = etQualityDesc.text?.toString()?.trim().orEmpty()
    }

    private fun selectRadioForValue(value: String) {
        if (value.isBlank()) return
        for (i in 0 until rgQuality.childCount) {
            val rb = rgQuality.getChildAt(i) as? RadioButton
            // Matching uses the exact visible label, so a stored value that no button shows leaves
            // the group unselected.
            if (rb?.text.toString() == value) {
                rb?.isChecked = true
                return
            }
        }
    }
}
