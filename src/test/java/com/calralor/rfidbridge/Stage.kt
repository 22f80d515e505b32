/*
 * Shared helpers for the Robolectric tests: access to the backend and the application, preset
 * settings, a wait that drains the looper, and view lookups. prefs() must run before any activity
 * that talks to the server, since it points serverUrl at the backend; signedIn builds on it by
 * adding a session token and an enrolled device. The click and nav helpers idle the main looper
 * after acting, so posted UI work has run before a test reads the screen.
 */
package com.calralor.rfidbridge

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StandInBackend

/** Test helpers: the stand-in backend, and the app's settings set as login and enrollment leave them. */
object Stage {
    /**
     * A getter, so each use asks StandInBackend.shared() again instead of caching one instance.
     */
    val backend: StandInBackend get() = StandInBackend.shared()

    val app: BridgeApp get() = RuntimeEnvironment.getApplication() as BridgeApp

    /** The app's server setting pointed at the stand-in backend. */
    fun prefs(): AppPrefs = app.prefs.also { it.serverUrl = backend.baseUrl() }

    /** An operator session and an enrolled device (the seed's enrolled device and its key). */
    fun signedIn(user: String = "ana"): AppPrefs = prefs().apply {
        // The backend issues the token, so its session checks accept it until it is revoked.
        sessionToken = backend.issueToken(user)
        operatorProfile = user
        apiKey = "rbk_enrolled01_5c1f0e9a7b3d4c21"
        readerId = "RDR-001"
        location = "Bodega central"
    }

    /** Runs the main looper until [done] holds, letting background work (IO threads) finish. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Deadline in wall-clock time; the default of 10 000 ms allows about 500 rounds of the 20
        // ms sleep below.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Throws IllegalStateException("timed out") once the deadline passes while done() is
            // still false.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs tasks posted to the main looper, including results that background threads hand
            // back.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // One last drain, so UI updates posted alongside the condition are applied as well.
        ShadowLooper.idleMainLooper()
    }

    /** Picks a bottom-navigation item, as a tap on it does. */
    fun nav(main: MainActivity, item: Int) {
        // Setting selectedItemId runs the item-selected listener, just as a tap does.
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = item
        ShadowLooper.idleMainLooper()
    }

    /** The text fields under [v], in layout order. */
    fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun text(activity: Activity, id: Int): String =
        activity.findViewById<TextView>(id)?.text?.toString().orEmpty()

    /**
     * The extra idle lets work that the click posts run before the caller's next line.
     */
    fun View.click() { performClick(); ShadowLooper.idleMainLooper() }

    /** The activity the app started last, as Android would hand it on. */
    fun nextStarted(from: Activity) = shadowOf(from).nextStartedActivity
}
