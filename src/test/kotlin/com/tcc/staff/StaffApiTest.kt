package com.tcc.staff

import com.tcc.staff.data.ApiException
import com.tcc.staff.data.StaffApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReportServer

@RunWith(RobolectricTestRunner::class)
class StaffApiTest {
    @Before
    fun signIn() { signedIn() }

    @Test
    fun errorJoinsMessageAndValidationErrors() {
        // Both fields fail validation, so the message is the server's message followed by each
        // field error on its own line, in the order the server added them.
        val error = assertThrows(ApiException::class.java) { StaffApi.password("", "abc") }
        assertEquals(400, error.status)
        assertEquals("Validation failed\nphone: is required\nnewPassword: must be at least 6 characters", error.message)
    }

    @Test
    fun errorWithoutMessageFallsBackByStatus() {
        // The reset forgets every session, so the token is refused with an empty body and the
        // message falls back to the one chosen for status 401.
        ReportServer.local.reset()
        val error = assertThrows(ApiException::class.java) { StaffApi.profile() }
        assertEquals(401, error.status)
        assertEquals("Your session has expired. Please sign in.", error.message)
    }
}
