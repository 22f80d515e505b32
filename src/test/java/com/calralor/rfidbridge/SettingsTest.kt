/*
 * Opens SettingsActivity over preferences seeded by Stage.signedIn and checks what the screen
 * shows, what it lets the user edit and what it writes back. The URL and API key are read-only,
 * while location is editable. The connection test and Save both store the location, and Save
 * finishes the screen only when the stored URL passes the allow-list. The tests also cover
 * returning quarantined reads to the queue and recovering a rotated key through a dialog.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.Stage.edits
import com.calralor.rfidbridge.net.ReadItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

/** Settings screen and key recovery from its "Recuperar clave" button. */
@RunWith(BridgeTestRunner::class)
class SettingsTest {

    /**
     * setup runs the lifecycle up to resumed, so the fields are filled by the time it returns.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)!!

    private fun SettingsActivity.result() = Stage.text(this, R.id.txtResult)

    @Test
    fun showsValuesSavesLocationAndPingsHealth() {
        val prefs = Stage.signedIn()
        val screen = open()
        assertEquals(prefs.serverUrl, screen.field(R.id.inUrl).text.toString())
        assertEquals("rbk_enrolled01_5c1f0e9a7b3d4c21", screen.field(R.id.inApiKey).text.toString())
        assertEquals("RDR-001", screen.field(R.id.inReader).text.toString())
        assertEquals(prefs.deviceId, screen.field(R.id.inDevice).text.toString())
        // The URL and key cannot be edited from this screen.
        assertFalse(screen.field(R.id.inUrl).isEnabled || screen.field(R.id.inApiKey).isEnabled)
        assertTrue(screen.field(R.id.inLocation).isEnabled)
        screen.field(R.id.inLocation).setText("Probadores")
        screen.findViewById<View>(R.id.btnTest)!!.click()
        // The result reads Probando… while the request runs, so the wait ends on any other text.
        Stage.waitUntil { screen.result() != "Probando…" }
        assertEquals("Conexión OK (200) — backend alcanzable.", screen.result())
        // Running the connection test already stores the typed location, without Save.
        assertEquals("Probadores", prefs.location)
        screen.field(R.id.inLocation).setText("Bodega central")
        screen.findViewById<View>(R.id.btnSave)!!.click()
        // Save closes the screen once its checks pass.
        assertTrue(screen.isFinishing)
        assertEquals("Bodega central", prefs.location)
    }

    @Test
    fun retryReadsRequeuesQuarantinedReadsAndFlushes() {
        Stage.signedIn()
        val queue = Stage.app.queue
        val epc = "E280117000000201A0000003"
        queue.add(ReadItem(tagEpc = epc, location = "Bodega central", readerId = "RDR-001", ingestId = "q-1"))
        // Moves the queued read into the rejected set with a reason, out of the normal flush.
        queue.quarantine("q-1", "HTTP 503")
        val screen = open()
        screen.findViewById<View>(R.id.btnRetryReads)!!.click()
        assertEquals("Lecturas conservadas devueltas a la cola", screen.result())
        // The returned read keeps ingestId q-1, which is how it is found at the backend.
        Stage.waitUntil { Stage.backend.reads().any { it.ingestId == "q-1" } }
        assertEquals(epc, Stage.backend.reads().single().tagEpc)
        // Both the queue and the rejected set are empty once the flush succeeds.
        Stage.waitUntil { queue.size == 0 && queue.rejectedSize == 0 }
    }

    @Test
    fun saveRefusedWhenLockedUrlFailsAllowList() {
        // A URL outside the allow-list is placed in prefs, since the disabled field cannot change
        // it.
        val prefs = Stage.signedIn().apply { serverUrl = "https://otro-backend.example" }
        val screen = open()
        screen.field(R.id.inLocation).setText("Probadores")
        screen.findViewById<View>(R.id.btnSave)!!.click()
        // The error lands on the URL field, the screen stays open and the new location is not
        // stored.
        assertEquals("URL HTTP/HTTPS válida requerida", screen.field(R.id.inUrl).error)
        assertFalse(screen.isFinishing)
        assertEquals("Bodega central", prefs.location)
    }

    @Test
    fun recoverKeyFromSettingsStoresValidatedKey() {
        val prefs = Stage.signedIn().apply { deviceId = "C72-enrolled01" }
        // rotateKey issues a new key for the device id that prefs now carries.
        val rotated = Stage.backend.rotateKey("C72-enrolled01")
        val screen = open()
        screen.findViewById<View>(R.id.btnRecoverKey)!!.click()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog contains exactly one EditText.
        val input = edits(dialog.window!!.decorView).single()
        input.setText(rotated)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).click()
        Stage.waitUntil { screen.result() == "Clave validada y guardada" }
        assertEquals(rotated, prefs.apiKey)
        assertEquals(rotated, screen.field(R.id.inApiKey).text.toString())
        // The readerId is unchanged after recovery.
        assertEquals("RDR-001", prefs.readerId)
        // The dialog closes once the key is accepted.
        assertFalse(dialog.isShowing)
    }
}
