package com.calralor.rfidbridge

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calralor.rfidbridge.Stage.click
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** An uncaught crash is written to a file; the next screen shows it once (copy/share/clear). */
@RunWith(BridgeTestRunner::class)
class CrashLogTest {

    /** A new app process: the once-per-process flag starts clear. */
    private fun newProcess() = ReflectionHelpers.setStaticField(CrashLog::class.java, "shownThisProcess", false)

    /** Launches the login screen and returns the crash dialog it shows, if any. */
    private fun launchCrashDialog(): Pair<LoginActivity, AlertDialog?> {
        ShadowDialog.reset()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return login to (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun crashIsRecordedAndShownOnceWithCopyShareClear() {
        newProcess()
        Stage.prefs()
        Thread({ throw IllegalStateException("lector sin respuesta") }, "lector").apply { start(); join() }
        val saved = CrashLog.read(Stage.app)!!
        assertTrue(saved.contains("Hilo: lector") && saved.contains("IllegalStateException: lector sin respuesta"))

        val (first, dialog) = launchCrashDialog()
        assertTrue(texts(dialog!!.window!!.decorView).contains(saved))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).click()
        val clip = (Stage.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(saved, clip.getItemAt(0).text.toString())
        assertNull(launchCrashDialog().second)

        newProcess()
        val (second, again) = launchCrashDialog()
        again!!.getButton(AlertDialog.BUTTON_NEUTRAL).click()
        val chooser = Stage.nextStarted(second)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(saved, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        newProcess()
        launchCrashDialog().second!!.getButton(AlertDialog.BUTTON_NEGATIVE).click()
        assertNull(CrashLog.read(Stage.app))
        newProcess()
        assertNull(launchCrashDialog().second)
        assertFalse(first.isFinishing)
    }
}
