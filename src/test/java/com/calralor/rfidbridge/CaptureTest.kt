package com.calralor.rfidbridge

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.calralor.rfidbridge.Stage.click
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Capture, inventory sessions and area: Capture section of MainActivity, manual/wedge input. */
@RunWith(BridgeTestRunner::class)
class CaptureTest {
    private val epcPrefix = "E280117000000201A000000"

    private fun open(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): MainActivity {
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_capture
        // The reader pick (which also wires the manual channel) and the portal's areas arrive in the background.
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).isNotEmpty() && main.areaList.isNotEmpty() }
        return main
    }

    private fun type(main: MainActivity, value: String) {
        main.findViewById<EditText>(R.id.inputEpc)!!.setText(value)
        main.findViewById<View>(R.id.btnAdd)!!.click()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun pick(index: Int) { shadowOf(dialog()).clickOnItem(index); Stage.waitUntil { true } }

    @Test
    fun typedAndWedgeReadsAreQueuedSealedWithContextAndShown() {
        val prefs = Stage.signedIn().apply { operatorId = "OP-001" }
        val main = open()
        val input = main.findViewById<EditText>(R.id.inputEpc)!!
        type(main, " ${epcPrefix}1 ".lowercase())
        input.setText("${epcPrefix}2"); input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.setText("${epcPrefix}3\n")
        input.setText("7801234000018"); input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val queue = Stage.app.queue
        Stage.waitUntil { queue.size == 4 && Stage.text(main, R.id.txtTagCount) == "4" }
        val kinds = queue.peekBatch(10).associate { it.tagEpc to it.identifierKind }
        assertEquals(mapOf("${epcPrefix}1" to "chip", "${epcPrefix}2" to "chip", "${epcPrefix}3" to "chip", "7801234000018" to "barcode"), kinds)
        for (read in queue.peekBatch(10)) {
            assertEquals(listOf("Bodega central", "RDR-001", prefs.deviceId, "OP-001", "bridge"),
                listOf(read.location, read.readerId, read.deviceId, read.operatorId, read.moduleContext))
        }
        assertEquals("", input.text.toString())
        assertEquals(4, Stage.text(main, R.id.txtLog).lines().size)
        assertTrue(Stage.text(main, R.id.txtLog).contains("7801234000018 (código)"))
        assertEquals("4 pdtes · 0 enviadas", Stage.text(main, R.id.txtSyncCounters))

        queue.pendingCap = 4
        type(main, "${epcPrefix}4")
        Stage.waitUntil { ShadowToast.getTextOfLatestToast()?.toString().orEmpty().contains("Cola llena (4)") }
        assertEquals(4, queue.size)
        assertTrue(Stage.text(main, R.id.txtSyncState).startsWith("Cola llena (4)"))
    }

    @Test
    fun sessionsAreCreatedPausedResumedClosedAndKept() {
        Stage.signedIn()
        val main = open()
        main.findViewById<View>(R.id.txtSessionName)!!.click()
        pick(0)
        val form = shadowOf(dialog()).view as ViewGroup
        (form.getChildAt(2) as EditText).setText("Conteo A")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).click()
        assertEquals("Conteo A (total) ▾", Stage.text(main, R.id.txtSessionName))
        assertEquals("📍 Área: Bodega central", Stage.text(main, R.id.txtAreaChip))
        type(main, "${epcPrefix}1"); type(main, "${epcPrefix}2")
        Stage.waitUntil { Stage.text(main, R.id.txtTagCount) == "2" }
        val id = Stage.app.sessionManager.list().single().id

        main.findViewById<View>(R.id.txtSessionName)!!.click()
        pick(2) // new, Conteo A, pause, close
        assertEquals("paused", Stage.app.sessionManager.get(id)!!.status)
        assertTrue(Stage.text(main, R.id.txtSessionName).startsWith("Sin sesión"))
        type(main, "${epcPrefix}3")
        Stage.waitUntil { Stage.app.queue.size == 3 }

        main.findViewById<View>(R.id.txtSessionName)!!.click()
        pick(1)
        assertEquals("open", Stage.app.sessionManager.get(id)!!.status)
        type(main, "${epcPrefix}4")
        Stage.waitUntil { Stage.text(main, R.id.txtTagCount) == "3" }
        main.findViewById<View>(R.id.txtSessionName)!!.click()
        pick(3)
        assertEquals("Sesión 'Conteo A' cerrada (3 únicas, 3 total)", ShadowToast.getTextOfLatestToast())

        // What the next start of the app loads from its file.
        val reloaded = InventorySessionManager(Stage.app).get(id)!!
        assertEquals("closed", reloaded.status)
        assertEquals(setOf("${epcPrefix}1", "${epcPrefix}2", "${epcPrefix}4"), reloaded.reads.map { it.tagEpc }.toSet())
    }

    @Test
    fun chosenOrTypedAreaGoesOnReadsAndSurvivesRecreation() {
        Stage.signedIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var main = open(controller)
        main.findViewById<View>(R.id.txtAreaChip)!!.click()
        assertEquals(listOf("Bodega central", "Probadores", "Tienda Centro", "✏️ Otra (escribir)…"),
            (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() })
        pick(2)
        type(main, "${epcPrefix}1")
        Stage.waitUntil { Stage.app.queue.size == 1 }
        assertEquals("Tienda Centro", Stage.app.queue.peekBatch(1).single().location)

        main.findViewById<View>(R.id.txtAreaChip)!!.click()
        pick(3)
        ((shadowOf(dialog()).view as ViewGroup).getChildAt(0) as EditText).setText("Pasillo 9")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).click()
        controller.recreate()
        main = open(controller)
        assertEquals("📍 Área: Pasillo 9", Stage.text(main, R.id.txtAreaChip))
        type(main, "${epcPrefix}2")
        Stage.waitUntil { Stage.app.queue.size == 2 }
        assertEquals("Pasillo 9", Stage.app.queue.peekBatch(2).last().location)
    }
}
