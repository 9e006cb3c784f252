/*
 * The settings tab: the signed-in staff member's profile, a sheet that changes the password by
 * the registered mobile number, and log out.
 */
package com.tcc.staff.ui.main.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tcc.staff.R
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.apiCall
import com.tcc.staff.data.notice
import com.tcc.staff.data.text

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the profile answer arrives, the five text views are filled from it. Each view takes
        // whatever text returns for its key.
        apiCall({ StaffApi.profile() }) { profile ->
            mapOf(R.id.tvName to "name", R.id.tvMobile to "mobile", R.id.tvEmail to "email", R.id.tvRole to "role", R.id.tvEmployeeId to "employeeId")
                .forEach { (id, key) -> view.findViewById<TextView>(id).text = profile.text(key) }
        }
        view.findViewById<View>(R.id.btnChangePassword).setOnClickListener { changePassword() }
        // Despite its name, Session.signIn is the log out. It clears the stored token, user id and
        // expiry, then starts LoginActivity in a new task over a cleared one.
        view.findViewById<View>(R.id.btnLogout).setOnClickListener { Session.signIn() }
    }

    private fun changePassword() {
        // Each tap builds a new sheet with empty fields, so nothing typed into an earlier sheet is
        // kept.
        val sheet = BottomSheetDialog(requireContext(), R.style.Staff_PasswordSheet)
        val content = layoutInflater.inflate(R.layout.sheet_change_password, null)
        val fields = listOf(R.id.etPasswordPhone, R.id.etNewPassword, R.id.etConfirmPassword).map { content.findViewById<EditText>(it) }
        val error = content.findViewById<TextView>(R.id.passwordError)
        // fail puts the message in the sheet's own error line and leaves the sheet open. A null
        // message makes the line visible but empty.
        fun fail(message: String?) { error.text = message; error.visibility = View.VISIBLE }
        content.findViewById<View>(R.id.btnUpdatePassword).setOnClickListener {
            // The three values arrive in the order the ids are listed above: mobile number, new
            // password, confirmation.
            val (mobile, secret, again) = fields.map { it.text.toString() }
            when {
                // The blank check comes before the match check, so blank fields always give the
                // fill-in message. No request is sent until both checks pass.
                mobile.isBlank() || secret.isBlank() || again.isBlank() -> fail("Fill in the mobile number and both passwords")
                secret != again -> fail("The passwords do not match")
                else -> apiCall({ StaffApi.password(mobile.trim(), secret) }, { fail(it.message) }) {
                    sheet.dismiss(); notice("Password updated")
                }
            }
        }
        sheet.setContentView(content)
        sheet.show()
    }
}
