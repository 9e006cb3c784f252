/*
 * Walks through the settings tab. The profile fields load from the server. The change-password
 * sheet rejects blank or mismatched input without a request, and a number not on the account after
 * a request. A valid change closes the sheet, and afterwards only the new password logs in. Log
 * out clears the session and starts the login screen.
 */
package com.tcc.staff

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tcc.staff.data.ApiException
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.ui.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.runUntil

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsShowProfileChangePasswordAndLogOut() {
        signedIn()
        val activity = dashboard(R.id.nav_settings)
        val name = activity.findViewById<TextView>(R.id.tvName)
        // The profile arrives asynchronously; once the name is shown, the other fields are filled
        // too and are read without waiting.
        runUntil { name.text == "Ravi Kumar" }
        assertEquals(listOf("9876543210", "ravi@example.com", "SITE_ENGINEER", "EMP-0007"),
            listOf(R.id.tvMobile, R.id.tvEmail, R.id.tvRole, R.id.tvEmployeeId).map { activity.findViewById<TextView>(it).text.toString() })

        activity.findViewById<View>(R.id.btnChangePassword).click()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // fill types all three fields, taps update and returns the sheet's error line, so each
        // case can read its message.
        fun fill(phone: String, password: String, confirm: String): TextView {
            listOf(R.id.etPasswordPhone to phone, R.id.etNewPassword to password, R.id.etConfirmPassword to confirm)
                .forEach { (id, text) -> sheet.findViewById<EditText>(id)!!.setText(text) }
            sheet.findViewById<View>(R.id.btnUpdatePassword)!!.click()
            return sheet.findViewById(R.id.passwordError)!!
        }
        // Mismatched and blank input are refused before any request, so the message is already
        // there after the tap.
        assertEquals("The passwords do not match", fill("9876543210", "newpass1", "newpass2").text)
        assertEquals("Fill in the mobile number and both passwords", fill("", "newpass1", "newpass1").text)
        val refused = fill("9123456780", "newpass1", "newpass1")
        // This refusal comes from the server after a request, hence the wait.
        runUntil { refused.text == "This mobile number does not belong to your account" }
        fill("9876543210", "newpass1", "newpass1")
        runUntil { ShadowToast.getTextOfLatestToast() == "Password updated" }
        assertFalse(sheet.isShowing)
        // After the change, the old password makes login throw ApiException and the new one is
        // accepted.
        assertThrows(ApiException::class.java) { StaffApi.login("ravi@example.com", "site1234") }
        StaffApi.login("ravi@example.com", "newpass1")

        activity.findViewById<View>(R.id.btnLogout).click()
        // Log out leaves no valid session, and the next started activity is the login screen.
        assertFalse(Session.valid())
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }
}
