/*
 * Covers the receiving screen and ReceivingClient against the backend seeded by Stage. EPCs reach
 * the selected receipt in three ways: typed with a button click, sent by a wedge as text ending in
 * a newline, or read by the SDK reader on the trigger key. Each outcome updates the
 * scanned/duplicate counter or adds a log row. The tests also cover PO validation, closing a
 * receipt, refusal when no receipt is open, and the client's 409 handling, line paging and receipt
 * paging. RFIDWithUHFUART's static tags are reset after each test because putTag leaves them in
 * place.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.ListView
import android.widget.Spinner
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.net.ReceivingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rscja.deviceapi.RFIDWithUHFUART
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Model

@RunWith(BridgeTestRunner::class)
class ReceivingTest {

    /**
     * Clears the tags planted with putTag so they do not leak into later tests.
     */
    @After fun tearDown() = RFIDWithUHFUART.reset()

    private fun log(main: MainActivity): List<String> {
        val list = main.findViewById<ListView>(R.id.listReceiveLog)!!
        // Reads the rows through each item's toString; the tests take first() as the newest entry.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun counter(main: MainActivity) = Stage.text(main, R.id.txtReceiveCounter)

    private fun typeEpc(main: MainActivity, epc: String) {
        main.findViewById<android.widget.EditText>(R.id.inputReceiveEpc)!!.setText(epc)
        main.findViewById<android.view.View>(R.id.btnAddReceiveLine)!!.click()
    }

    @Test
    fun receiveScansValidateAndClose() {
        Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stand-in UHF reader is chosen in the background; Home shows it once picked.
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).contains("UHF") }
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_receive
        val spinner = main.findViewById<Spinner>(R.id.spinnerReceipts)!!
        // Two open receipts are seeded, and the spinner fills asynchronously.
        Stage.waitUntil { spinner.adapter?.count == 2 }
        // A receipt with a PO shows it in brackets; the second receipt's label, checked at the
        // end, has none.
        assertEquals("RC-2024-001 [OC OC-4501] · Textiles Andes", spinner.adapter.getItem(0))

        // Typed: a new EPC → line created and confirmed at the stand-in.
        typeEpc(main, "E280117000000201A00000A1")
        Stage.waitUntil { counter(main) == "Escaneados: 1 · Duplicados: 0" }
        // Wedged (code + Enter as text): the seeded unscanned line → 409 → confirmed.
        main.findViewById<android.widget.EditText>(R.id.inputReceiveEpc)!!.setText("E280117000000201A0000001\n")
        // The trailing newline alone submits the EPC; no button is clicked.
        Stage.waitUntil { counter(main) == "Escaneados: 2 · Duplicados: 0" }
        // Read by the SDK reader on the trigger: already scanned → duplicate.
        RFIDWithUHFUART.putTag("E280117000000201A00000A1", -50.0)
        // The first key-139 press starts the trigger read that finds the planted tag.
        main.onKeyDown(139, KeyEvent(KeyEvent.ACTION_DOWN, 139))
        Stage.waitUntil { counter(main) == "Escaneados: 2 · Duplicados: 1" }
        // The same key is pressed again before typing resumes; the counter below stays at one
        // duplicate.
        main.onKeyDown(139, KeyEvent(KeyEvent.ACTION_DOWN, 139))
        // Errors and product codes are logged, not counted.
        typeEpc(main, "ZZ12")
        // The malformed EPC reaches the backend, and its 422 is logged with a cross instead of
        // counted.
        Stage.waitUntil { log(main).first() == "✗ ZZ12: Error 422" }
        typeEpc(main, "7801234000018")
        // The 13-digit product code is refused locally, so the log row appears without waiting for
        // the network.
        assertEquals("✗ 7801234000018: es un código de producto, no una etiqueta", log(main).first())
        assertEquals("Escaneados: 2 · Duplicados: 1", counter(main))
        // Only the typed new EPC was added as a line; the seeded line for 0001 was confirmed, so
        // two lines have qtyScanned 1 and 0003 is still at 0.
        val lines = Stage.backend.state.receipts["REC-001"]!!.lines
        assertEquals(setOf("E280117000000201A0000001", "E280117000000201A0000003", "E280117000000201A00000A1"),
            lines.map { it.tagEpc }.toSet())
        assertEquals(2, lines.count { it.qtyScanned == 1 })

        // PO validation summary; the free receipt has none.
        main.findViewById<android.view.View>(R.id.btnValidatePo)!!.click()
        Stage.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The summary dialog shows, and its headline is also written to the log.
        assertEquals("OC OC-4501: incompleta", log(main).first())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        spinner.setSelection(1)
        main.findViewById<android.view.View>(R.id.btnValidatePo)!!.click()
        // The second receipt has no PO, so only a toast appears.
        assertEquals("Recepción libre (sin OC)", ShadowToast.getTextOfLatestToast())

        // Close REC-001 after confirming: counters reset, list reloads without it.
        spinner.setSelection(0)
        main.findViewById<android.view.View>(R.id.btnCloseReceipt)!!.click()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).click()
        // After the positive button the list reloads with one receipt and both counters return to
        // zero.
        Stage.waitUntil { spinner.adapter.count == 1 && counter(main) == "Escaneados: 0 · Duplicados: 0" }
        assertEquals("closed", Stage.backend.state.receipts["REC-001"]!!.lifecycleStatus)
        assertEquals("RC-2024-002 · Calzados Norte", spinner.adapter.getItem(0))
    }

    @Test
    fun noReceiptSelectedIsRefused() {
        // With every receipt closed, the spinner holds only a placeholder row.
        Stage.backend.state.receipts.values.forEach { it.lifecycleStatus = "closed" }
        Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_receive
        Stage.waitUntil { log(main).isNotEmpty() }
        assertEquals("(sin recepciones abiertas)", main.findViewById<Spinner>(R.id.spinnerReceipts)!!.adapter.getItem(0))
        typeEpc(main, "E280117000000201A00000A1")
        // The placeholder is not a receipt, so the scan is refused with a toast.
        assertEquals("Selecciona una recepción", ShadowToast.getTextOfLatestToast())
    }

    private fun line(id: String, epc: String, scanned: Int = 0) =
        Model.DocLine().apply { this.id = id; tagEpc = epc; qtyScanned = scanned }

    @Test
    fun clientConflictPathsAndPaging() {
        val prefs = Stage.signedIn()
        val client = ReceivingClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken })
        // 409 on an unscanned line → confirmed; again → duplicate.
        assertEquals(ReceivingClient.LineResult(true), client.scanEpc("REC-001", "E280117000000201A0000001"))
        // The lower-case EPC matches the same line, which now reports duplicated.
        assertEquals(ReceivingClient.LineResult(false, duplicated = true), client.scanEpc("REC-001", "e280117000000201a0000001"))
        // 409 but the line cannot be looked up (key refused after the POST) → retry, nothing confirmed.
        var calls = 0
        // calls counts key reads; the session lambda returns null, so only the apiKey
        // authenticates.
        val refused = ReceivingClient({ prefs.serverUrl }, { if (calls++ == 0) prefs.apiKey else "rbk_revoked" }, { null })
        assertEquals("No se pudo comprobar la línea; reintenta", refused.scanEpc("REC-001", "E280117000000201A0000003").error)
        assertEquals(0, Stage.backend.state.receipts["REC-001"]!!.lines[1].qtyScanned)
        // The existing line sits on the second page of lines (100 a page).
        val rec2 = Stage.backend.state.receipts["REC-002"]!!
        (1..150).forEach { rec2.lines.add(line("RLX-$it", "E2801170000002020000%04X".format(it), if (it == 130) 0 else 1)) }
        assertEquals(ReceivingClient.LineResult(true), client.scanEpc("REC-002", "E2801170000002020000%04X".format(130)))
        assertEquals(ReceivingClient.LineResult(false, duplicated = true), client.scanEpc("REC-002", "E2801170000002020000%04X".format(140)))
        // Receipts page 50 at a time until total; only the open ones are kept.
        (1..60).forEach { i ->
            Stage.backend.state.receipts["REC-X%02d".format(i)] = Model.Receipt().apply {
                id = "REC-X%02d".format(i); reference = "R$i"; supplier = "S"; lifecycleStatus = if (i % 3 == 0) "closed" else "open"
            }
        }
        val open = client.listOpenReceipts()
        // Every third of the 60 new receipts is closed, leaving 40 open plus the two seeded ones,
        // for 42; the 62 receipts in total need two pages of 50.
        assertEquals(42, open.size)
        // 59 is not a multiple of 3, so REC-X59 must be present, and no closed receipt may be
        // kept.
        assertTrue(open.any { it.id == "REC-X59" } && open.none { it.lifecycle_status != "open" })
    }
}
