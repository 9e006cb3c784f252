/*
 * Signs the staff member in: login and password go to StaffApi.login, the answer is kept in
 * Session and the dashboard opens. An empty field is flagged and nothing is sent; a refused
 * sign-in shows the server's message and leaves the form for another try.
 */
package com.tcc.staff.ui.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tcc.staff.R
import com.tcc.staff.data.ApiTasks
import com.tcc.staff.data.Session
import com.tcc.staff.data.StaffApi
import com.tcc.staff.ui.main.DashboardActivity

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val login = findViewById<EditText>(R.id.etEmail)
        val password = findViewById<EditText>(R.id.etPassword)
        val button = findViewById<Button>(R.id.btnLogin)
        button.setOnClickListener {
            val empty = listOf(login, password).filter { it.text.isBlank() }
            empty.forEach { it.error = "Required" }
            if (empty.isNotEmpty()) return@setOnClickListener
            button.isEnabled = false
            val name = login.text.toString()
            val secret = password.text.toString()
            ApiTasks.executor.execute {
                val result = runCatching { StaffApi.login(name, secret) }
                ApiTasks.main.post {
                    button.isEnabled = true
                    result.onSuccess {
                        Session.keep(it)
                        startActivity(Intent(this, DashboardActivity::class.java))
                        finish()
                    }.onFailure {
                        Toast.makeText(this, it.message ?: "Unable to sign in", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
