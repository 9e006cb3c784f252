/*
 * Runs the material step of the daily report wizard, binding material availability, used and
 * required text and priority to the DailyReportModel held by the parent DailyReportFragment. On
 * view creation it first copies saved model values into the widgets and only then attaches
 * listeners, so restoring does not trigger saves. After that, every change is written back to the
 * same shared model. Choosing "Not Available" forces Urgent and disables the priority buttons.
 * Back and Next save the form and then ask the parent to change step.
 */
package com.tcc.staff.main.fragment

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.tcc.staff.R
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.ui.main.fragment.DailyReportFragment

class Step3MaterialFragment : Fragment(R.layout.fragment_step3_material) {

    private fun host(): DailyReportFragment? =
        parentFragment as? DailyReportFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the parent is not a DailyReportFragment, it returns before any listener or button is
        // wired, so the screen does nothing.
        val model = host()?.model ?: return

        val radioAvailability = view.findViewById<RadioGroup>(R.id.radioAvailability)
        val edtUsed           = view.findViewById<TextInputEditText>(R.id.etMaterialUsed)
        val edtRequired       = view.findViewById<TextInputEditText>(R.id.etMaterialRequired)
        val radioPriority     = view.findViewById<RadioGroup>(R.id.radioPriority)
        val tvLockedNote      = view.findViewById<TextView>(R.id.tvPriorityLockedNote)

        // ── Restore saved values ──────────────────────────────────────────
        edtUsed.setText(model.materialUsed)
        edtRequired.setText(model.materialRequired)

        // An empty or unrecognised stored string leaves the availability group unchecked.
        selectAvailability(radioAvailability, model.materialAvailability)

        // ── Priority ──────────────────────────────────────────────────────
        // "Not Available" forces Urgent and locks the priority choice.

        // Restore priority selection
        if (model.priority == "Urgent") radioPriority.check(R.id.rbUrgent)
        // This reads the group after the restore, so the lock matches the saved availability. Only
        // Urgent is restored above; a Normal priority leaves the layout's default selection in
        // place.
        val currentlyNotAvailable = radioAvailability.checkedRadioButtonId == R.id.rbNotAvailable
        applyPriorityLock(currentlyNotAvailable, radioPriority, tvLockedNote)

        // Listen to availability changes
        radioAvailability.setOnCheckedChangeListener { _, checkedId ->
            val notAvailable = checkedId == R.id.rbNotAvailable
            // Checking Urgent here also fires the priority listener, which saves the model. The
            // save on the next lines then runs again with the same values.
            if (notAvailable) radioPriority.check(R.id.rbUrgent)
            applyPriorityLock(notAvailable, radioPriority, tvLockedNote)
            saveData(model, radioAvailability, edtUsed, edtRequired, radioPriority)
        }
        // Any priority change saves the whole form, not just the priority.
        radioPriority.setOnCheckedChangeListener { _, _ ->
            saveData(model, radioAvailability, edtUsed, edtRequired, radioPriority)
        }

        // The text watchers update only their own field directly and do not go through saveData.
        edtUsed.doAfterTextChanged     { model.materialUsed     = it?.toString() ?: "" }
        edtRequired.doAfterTextChanged { model.materialRequired = it?.toString() ?: "" }

        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            saveData(model, radioAvailability, edtUsed, edtRequired, radioPriority)
            host()?.goToPreviousStep()
        }

        view.findViewById<View>(R.id.btnNext).setOnClickListener {
            // NO_ID means no availability is checked. Next is blocked in that case, but Back is not.
            if (radioAvailability.checkedRadioButtonId == View.NO_ID) {
                Toast.makeText(requireContext(), "Please select material availability", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveData(model, radioAvailability, edtUsed, edtRequired, radioPriority)
            host()?.goToNextStep()
        }
    }

    // Disables all priority buttons and shows the note while locked.
    private fun applyPriorityLock(locked: Boolean, radioPriority: RadioGroup, tvLockedNote: TextView) {
        // Every child of the group is toggled, whatever its type.
        for (i in 0 until radioPriority.childCount) {
            radioPriority.getChildAt(i).isEnabled = !locked
        }
        tvLockedNote.visibility = if (locked) View.VISIBLE else View.GONE
    }

    private fun saveData(
        model: DailyReportModel,
        rg: RadioGroup,
        used: TextInputEditText,
        required: TextInputEditText,
        rgPriority: RadioGroup
    ) {
        // For example, rbAvail5 stores "For next 5 days", and no selection stores "".
        model.materialAvailability = when (rg.checkedRadioButtonId) {
            R.id.rbAvail7         -> "For next 7 days"
            R.id.rbAvail5         -> "For next 5 days"
            R.id.rbAvail3         -> "For next 3 days"
            R.id.rbAvailLess3     -> "Less than 3 days"
            R.id.rbNotAvailable   -> "Not Available"
            else                  -> ""
        }
        model.materialUsed     = used.text.toString()
        model.materialRequired = required.text.toString()
        // Anything other than Urgent is stored as Normal
        model.priority = if (rgPriority.checkedRadioButtonId == R.id.rbUrgent) "Urgent" else "Normal"
    }

    private fun selectAvailability(radioGroup: RadioGroup, value: String) {
        // These strings must match saveData exactly. Any other value maps to -1.
        val id = when (value) {
            "For next 7 days"  -> R.id.rbAvail7
            "For next 5 days"  -> R.id.rbAvail5
            "For next 3 days"  -> R.id.rbAvail3
            "Less than 3 days" -> R.id.rbAvailLess3
            "Not Available"    -> R.id.rbNotAvailable
            else               -> -1
        }
        // When the value is not recognised, nothing is unchecked, so any earlier selection stays.
        if (id != -1) radioGroup.check(id)
    }
}
