/*
 * Covers two actions from the Home profile menu, chosen by item index. Diagnostics upload the log
 * to the backend with EPC values masked, and the toast reports how many lines were sent. Rental
 * mode asks for a project; reads captured while it is active are queued with that project's
 * context, and after delivery the backend assigns the tags to the project. Turning rental mode off
 * makes new reads use the default context again. The coordinator is stopped after each test.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.calralor.rfidbridge.Stage.click
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Diagnostics and rental mode, both reached from the profile menu on Home. */
@RunWith(BridgeTestRunner::class)
class ProfileMenuTest {
    private val epc = "E280117000000201A0000001"

    @After
    fun stopDelivery() = Stage.app.coordinator.stop()

    private fun open(): MainActivity {
        Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).isNotEmpty() }
        return main
    }

    /**
     * Indices follow the order of the profile menu's items: 2 is rental, 3 is diagnostics.
     */
    private fun menu(main: MainActivity, item: Int) {
        main.findViewById<View>(R.id.btnAvatar)!!.click()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun capture(main: MainActivity, value: String) {
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_capture
        // Switches to the capture tab first, since the EPC field is there; the trailing newline
        // submits the value.
        main.findViewById<EditText>(R.id.inputEpc)!!.setText("$value\n")
    }

    @Test
    fun diagnosticsReachTheBackendRedactedWithTheLineCount() {
        val main = open()
        capture(main, epc)
        Stage.waitUntil { Stage.app.queue.size == 1 }
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_home
        // The EPC was captured first so the log has an onRead line to check for masking.
        menu(main, 3)
        Stage.waitUntil { Stage.backend.state.diagUploads.isNotEmpty() && ShadowToast.getTextOfLatestToast().startsWith("Diagnóstico") }
        val upload = Stage.backend.state.diagUploads.single()
        assertEquals("Diagnóstico enviado ✓ (${upload.lines.size} líneas)", ShadowToast.getTextOfLatestToast())
        // The read appears in the upload with its EPC replaced by [EPC], and the raw EPC occurs on
        // no line.
        assertTrue(upload.lines.any { it.contains("onRead: epc=[EPC]") })
        assertFalse(upload.lines.any { it.contains(epc) })
        assertEquals(Stage.app.prefs.deviceId, upload.deviceId)
    }

    @Test
    fun rentalReadsCarryTheProjectAndAreAppliedAfterDelivery() {
        val main = open()
        menu(main, 2)
        Stage.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Proyecto de alquiler" }
        val projects = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        val labels = (0 until projects.count).map { projects.getItem(it).toString() }
        // Projects are listed newest first; only the text before " ·" is compared.
        assertEquals(listOf("PV-004", "PV-003", "PV-002", "PV-001"), labels.map { it.substringBefore(" ·") })
        // Item 3 is PV-001, the oldest entry, whose ID is PRJ-001.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals("Preparación de PV-001 activada", ShadowToast.getTextOfLatestToast())

        capture(main, epc)
        Stage.waitUntil { Stage.app.queue.size == 1 }
        // The queued read is checked before it is sent, while it still carries the rental context.
        val queued = Stage.app.queue.peekBatch(1).single()
        assertEquals("rental_prep" to "PRJ-001", queued.moduleContext to queued.contextRef)
        main.findViewById<View>(R.id.btnSend)!!.click()
        val project = Stage.backend.state.rentalProjects["PRJ-001"]!!
        Stage.waitUntil { project.assigned.isNotEmpty() && Stage.app.queue.applications().isEmpty() }
        assertEquals(setOf(epc), project.assigned)
        // The project's prep cursor is the delivered read's server seq, stored as a string.
        assertEquals(Stage.backend.reads().single().seq.toString(), project.cursors["prep"])
        assertEquals("prepping", project.status)

        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_home
        menu(main, 2)
        // The neutral button of the rental dialog turns rental mode off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).click()
        assertFalse(Stage.app.prefs.isRentalActive())
        capture(main, "E280117000000201A0000002")
        Stage.waitUntil { Stage.app.queue.size == 1 }
        // With rental mode off, the next read is queued with the bridge context instead of
        // rental_prep.
        assertEquals("bridge", Stage.app.queue.peekBatch(1).single().moduleContext)
    }
}
