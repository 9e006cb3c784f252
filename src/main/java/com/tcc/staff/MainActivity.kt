/*
 * Routes launch to the dashboard when Session.valid() holds, otherwise to login, then finishes
 * itself so Back never returns to this blank entry screen.
 */
package com.tcc.staff

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tcc.staff.data.Session
import com.tcc.staff.ui.auth.LoginActivity
import com.tcc.staff.ui.main.DashboardActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val destination = if (Session.valid()) DashboardActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, destination))
        finish()
    }
}
