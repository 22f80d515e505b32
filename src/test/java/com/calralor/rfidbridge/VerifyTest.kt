/*
 * Tests MainActivity's Verify section, which compares the EPCs read against those an open receipt
 * or dispatch expects and then confirms the result on the server. It also tests VerifyClient's
 * paging. openVerify signs in, waits until a UHF reader is named, switches to Verify and waits for
 * the three seeded documents to load. Each pick of a document raises verifyGeneration, and late
 * results carrying an older generation are ignored.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.net.VerifyClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rscja.deviceapi.RFIDWithUHFUART
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Model

@RunWith(BridgeTestRunner::class)
class VerifyTest {

    /**
     * Clears the tags put into RFIDWithUHFUART so they do not carry over to the next test.
     */
    @After fun tearDown() = RFIDWithUHFUART.reset()

    /**
     * Gives a 24-character EPC only for n from 0 to 9.
     */
    private fun epc(n: Int) = "E280117000000201A000000$n"

    private fun openVerify(): MainActivity {
        Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).contains("UHF") }
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_verify
        Stage.waitUntil { main.findViewById<Spinner>(R.id.spinnerVerifyDocs)!!.adapter?.count == 3 }
        return main
    }

    @Test
    fun verifyDispatchScansCompletesAndConfirms() {
        val main = openVerify()
        val spinner = main.findViewById<Spinner>(R.id.spinnerVerifyDocs)!!
        assertEquals(listOf("📥 RC-2024-001 · Textiles Andes", "📥 RC-2024-002 · Calzados Norte", "📤 DS-2024-010 · Tienda Centro"),
            (0 until 3).map { spinner.adapter.getItem(it) })
        // Index 2 is the dispatch, which expects three EPCs.
        spinner.setSelection(2)
        Stage.waitUntil { Stage.text(main, R.id.txtVerifyCounter) == "0 / 3" }
        // Wedged lower-case EPC, once more, and one not on the document.
        val input = main.findViewById<EditText>(R.id.inputVerifyEpc)!!
        // Each trailing newline submits one EPC. The lower-case epc(2) and its repeat count once,
        // and epc(1) is not on the document.
        for (v in listOf(epc(2).lowercase(), epc(2), epc(1))) input.setText("$v\n")
        Stage.waitUntil { Stage.text(main, R.id.txtVerifyDetail) == "Faltan 2 · 1 no esperados" }
        assertEquals("1 / 3", Stage.text(main, R.id.txtVerifyCounter))
        // The SDK reader reads the rest → complete.
        RFIDWithUHFUART.putTag(epc(4), -40.0); RFIDWithUHFUART.putTag(epc(5), -45.0)
        // The scan button reads epc(4) and epc(5) from the reader, which completes the three
        // expected EPCs.
        main.findViewById<android.view.View>(R.id.btnVerifyScan)!!.click()
        Stage.waitUntil { Stage.text(main, R.id.txtVerifyStatus).startsWith("✓ COMPLETO en") }
        assertEquals(100, main.findViewById<android.widget.ProgressBar>(R.id.progressVerify)!!.progress)

        // First confirm fails at the server (document gone), says so; the retry goes through.
        val dispatch = Stage.backend.state.dispatches.remove("DSP-001")!!
        val confirm = main.findViewById<android.view.View>(R.id.btnVerifyConfirm)!!
        confirm.click()
        Stage.waitUntil { Stage.text(main, R.id.txtVerifyStatus) == "✗ Sin red: reintenta la confirmación" }
        Stage.backend.state.dispatches["DSP-001"] = dispatch
        // The button stays enabled after the failure, so the confirm can be retried.
        assertTrue(confirm.isEnabled)
        confirm.click()
        Stage.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("✓ Verificación completa", shadowOf(dialog).title)
        assertEquals("Esperados: 3\nLeídos: 3\n\nNo esperados (1):\n${epc(1)}", shadowOf(dialog).message)
        val v = Stage.backend.state.verifications.single()
        // The stored verification holds every EPC scanned, including the unexpected epc(1).
        assertEquals(setOf(epc(1), epc(2), epc(4), epc(5)), v.scanned.toSet())
    }

    @Test
    fun counterCompletionAndStaleResults() {
        val main = openVerify()
        // The first receipt is picked on load: E..01 and E..03 expected.
        Stage.waitUntil { Stage.text(main, R.id.txtVerifyCounter) == "0 / 2" }
        val gen = main.verifyGeneration
        // A list or a confirm result of an earlier pick is dropped.
        main.applyVerifyDoc(gen - 1, listOf(epc(7)))
        ConfirmVerificationTask(gen - 1, main, VerifyClient.VerifyResult("DSP-001", "dispatch", 3, 0, emptyList(), emptyList(), false)).run()
        assertEquals(setOf(epc(1), epc(3)), main.verifyExpected.keys)
        assertEquals("Listo: aprieta el gatillo y barre la caja", Stage.text(main, R.id.txtVerifyStatus))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        // Any case counts once; unexpected ones are listed apart; confirm needs a read.
        assertFalse(main.findViewById<android.view.View>(R.id.btnVerifyConfirm)!!.isEnabled)
        // Both forms of epc(1) count once and epc(8) is unexpected; 1 of 2 expected gives 50 on
        // the progress bar.
        main.onVerifyEpc(" ${epc(1).lowercase()} "); main.onVerifyEpc(epc(1)); main.onVerifyEpc(epc(8))
        assertEquals("1 / 2", Stage.text(main, R.id.txtVerifyCounter))
        assertEquals("Faltan 1 · 1 no esperados", Stage.text(main, R.id.txtVerifyDetail))
        assertEquals(50, main.findViewById<android.widget.ProgressBar>(R.id.progressVerify)!!.progress)
        assertTrue(main.findViewById<android.view.View>(R.id.btnVerifyConfirm)!!.isEnabled)
        assertFalse(main.verifyDone)
        main.onVerifyEpc(epc(3))
        assertTrue(main.verifyDone)
        // Once complete, later scans change nothing.
        main.onVerifyEpc(epc(6))
        // epc(6) arrives after completion and is not added to the extras.
        assertEquals(listOf(epc(8)), main.verifyExtras.toList())
    }

    @Test
    fun clientListsOpenDocumentsAcrossPages() {
        val prefs = Stage.signedIn()
        // Builds the client from suppliers that read the url, key and token out of prefs.
        val client = VerifyClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken })
        (1..70).forEach { i ->
            Stage.backend.state.dispatches["DSP-X%02d".format(i)] = Model.Dispatch().apply {
                id = "DSP-X%02d".format(i); dispatchRef = "D$i"; destination = "Sur"
                lifecycleStatus = if (i % 2 == 0) "closed" else "open"
            }
        }
        val docs = client.listOpenDocuments()
        assertEquals(2, docs.count { it.kind == "receipt" })
        assertEquals(36, docs.count { it.kind == "dispatch" })
        assertTrue(docs.any { it.id == "DSP-X69" } && docs.none { it.id == "DSP-X70" || it.id == "DSP-002" })
        // Expected EPCs: 100 a page until total.
        val lines = Stage.backend.state.dispatches["DSP-X01"]!!.lines
        (1..230).forEach { n -> lines.add(Model.DocLine().apply { id = "DLX-$n"; tagEpc = "E2801170000002030000%04X".format(n) }) }
        // 230 lines at 100 a page take three pages; the last entry shows that the final partial
        // page was read too.
        val expected = client.fetchExpectedEpcs(docs.first { it.id == "DSP-X01" })!!
        assertEquals(230, expected.size)
        assertEquals("E2801170000002030000%04X".format(230), expected.last())
    }
}
