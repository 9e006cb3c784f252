/*
 * The start: opens the app in its host here, Robolectric, as the phone's launcher would (the
 * manifest's launcher activity), with the report server stand-in running and the app's base-URL
 * setting pointed at it, and prints each screen that opens. With -Dlogin=... -Dpassword=... it
 * also signs in on the login screen, then launches the app once more; adding -Drestart=true then
 * restarts the stand-in, which forgets its sessions, and launches the app again.
 * Run: mvn -B test -Dtest=Launcher (README).
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tcc.staff.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        println("Report server stand-in: ${ReportServer.local.url}")
        val screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val login = System.getProperty("login") ?: return
        screen.findViewById<EditText>(R.id.etEmail).setText(login)
        screen.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password").orEmpty())
        screen.findViewById<View>(R.id.btnLogin).performClick()
        runUntil { screen.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        if (!screen.isFinishing) return println("Sign-in refused: ${ShadowToast.getTextOfLatestToast()}")
        open(shadowOf(app).nextStartedActivity)
        println("Launching again:")
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        if (System.getProperty("restart") == null) return
        println("The stand-in restarts and forgets its sessions; launching again:")
        ReportServer.local.reset()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity that the intent names, follows each screen it hands over to, and prints the last. */
    private fun open(intent: Intent): Activity {
        var next: Intent? = intent
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
            val root = activity.window.decorView
            runUntil { shadowOf(app).peekNextStartedActivity() != null || root.texts().none { it.startsWith("Loading") } }
            next = shadowOf(app).nextStartedActivity
            next?.let { println("${activity.javaClass.simpleName} opened ${it.component!!.shortClassName}") }
        } while (next != null)
        println("Screen: ${activity.javaClass.simpleName}")
        activity.window.decorView.texts().forEach { println("  | $it") }
        return activity
    }
}

/** Runs the main looper until the condition holds, while server calls answer on their own threads. */
fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/** The texts and hints of the shown views under this one, in order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOfNotNull(text?.toString()?.takeIf(String::isNotBlank) ?: hint?.let { "[$it]" })
    else -> emptyList()
}
