/*
 * Fragment helpers that run blocking work on ApiTasks.executor and post the outcome back through
 * ApiTasks.main. Failures are shown as a dialog by default, and there are also a toast helper and
 * an inline message row.
 */
package com.tcc.staff.data

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun <T> Fragment.apiCall(
    work: () -> T,
    failure: (Throwable) -> Unit = { showError(it) },
    success: (T) -> Unit,
) {
    // Captured on the calling thread, so apiCall must be called while the fragment's view exists.
    // Its state is checked later so that results arriving after the view is destroyed are dropped.
    val lifecycle = viewLifecycleOwner
    ApiTasks.executor.execute {
        val result = runCatching(work)
        ApiTasks.main.post {
            result.exceptionOrNull()?.let { error ->
                if (error is ApiException && error.status == 401) {
                    Session.signIn()
                    return@post
                }
            }
            if (lifecycle.lifecycle.currentState == Lifecycle.State.DESTROYED) return@post
            result.fold(success, failure)
        }
    }
}

fun Fragment.showError(error: Throwable) {
    if (context == null) return
    MaterialAlertDialogBuilder(requireContext())
        .setTitle("Unable to complete request")
        .setMessage(error.message ?: "Connection unavailable. Check your network and retry.")
        .setPositiveButton("OK", null)
        .show()
}

fun Fragment.notice(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
}

/**
 * Adds a padded grey text row to this layout. Passing retry makes the row clickable.
 */
fun LinearLayout.message(text: String, retry: (() -> Unit)? = null): TextView {
    val view = TextView(context).apply {
        this.text = text
        textSize = 14f
        setTextColor(Color.DKGRAY)
        setPadding(16, 24, 16, 24)
        retry?.let { action -> isClickable = true; setOnClickListener { action() } }
    }
    addView(view); return view
}
