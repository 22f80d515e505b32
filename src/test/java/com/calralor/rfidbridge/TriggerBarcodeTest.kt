/*
 * Checks how MainActivity routes the hardware trigger key and incoming scan codes. In Capture the
 * trigger runs RFID inventory, held or toggled according to continuousScan; with the GS1 dialog
 * open, or in Search, it drives BarcodeDecoder instead. Scanner broadcasts are routed by code kind
 * and by current section, and they are dropped unless SunmiScanAuth accepts the sender. start()
 * waits for a new reader-selection line in Diag, so the reader is chosen before any key is sent.
 * RFIDWithUHFUART.putTag and BarcodeDecoder.showCode supply the tags and codes those classes
 * report.
 */
package com.calralor.rfidbridge

import android.content.BroadcastReceiver
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.calralor.rfidbridge.Stage.nav
import com.calralor.rfidbridge.reader.SunmiScanAuth
import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.RFIDWithUHFUART
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(BridgeTestRunner::class)
class TriggerBarcodeTest {
    private val epc1 = "E280117000000201A0000001"
    private val gtin = "7801234000018"

    private fun start(): MainActivity {
        // Remembers the last selectReader line before launch so the wait below can tell when a
        // newer one appears.
        val before = Diag.snapshot().lastOrNull { "selectReader:" in it }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Compares by reference, so a new line counts even if its text matches the old one.
        Stage.waitUntil { Diag.snapshot().lastOrNull { "selectReader:" in it } !== before }
        return main
    }

    /** The hardware trigger (key 293) pressed or released. */
    private fun trigger(main: MainActivity, action: Int) {
        main.dispatchKeyEvent(KeyEvent(action, 293))
        ShadowLooper.idleMainLooper()
    }

    private fun label(main: MainActivity) = Stage.text(main, R.id.txtScanLabel)

    private fun waitForSearchHit(main: MainActivity, row: String = "CAM-AZ-M — Camisa azul M") {
        val list = main.findViewById<ListView>(R.id.listSearchResults)!!
        // Waits until the result list shows exactly the one expected row.
        Stage.waitUntil { list.adapter.count == 1 && list.adapter.getItem(0) == row }
    }

    /**
     * A Sunmi scan broadcast handed to the registered receiver as the framework does, with a
     * pending result naming the sender (Robolectric's own delivery leaves the sender unknown).
     */
    private fun sunmiScan(fromPackage: String, fromUid: Int, code: String) {
        val action = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        // single() fails the test unless exactly one registered receiver handles this action.
        val receiver = shadowOf(Stage.app).registeredReceivers
            .single { it.intentFilter.hasAction(action) }.broadcastReceiver
        receiver.pendingResult =
            BroadcastReceiver.PendingResult(0, null, null, 1, false, false, false, null, 0, 0, fromUid, fromPackage)
        // onReceive is called directly, so the code is handled at once instead of through a queued
        // broadcast.
        receiver.onReceive(Stage.app, Intent(action).putExtra("data", code))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun triggerKeysDriveTheInventoryAndTheBarcodeScanner() {
        Stage.signedIn().continuousScan = false
        RFIDWithUHFUART.putTag(epc1, -55.0)
        val main = start()
        nav(main, R.id.nav_capture)
        assertEquals("SESIÓN", label(main))
        // Trigger mode: reads while held.
        trigger(main, KeyEvent.ACTION_DOWN)
        // Pressing the trigger starts reading at once in trigger mode.
        assertEquals("LEYENDO", label(main))
        // The log line is the EPC, two spaces, then the RSSI in dBm.
        Stage.waitUntil { "$epc1  -55 dBm" in Stage.text(main, R.id.txtLog) }
        trigger(main, KeyEvent.ACTION_UP)
        assertEquals("SESIÓN", label(main))
        // Continuous mode: each press toggles, from Home too.
        Stage.prefs().continuousScan = true
        // Going back to Home shows that in continuous mode the trigger switches to Capture by
        // itself.
        nav(main, R.id.nav_home)
        trigger(main, KeyEvent.ACTION_DOWN); trigger(main, KeyEvent.ACTION_UP)
        assertTrue(main.findViewById<View>(R.id.sectionCapture)!!.isShown)
        assertEquals("LEYENDO", label(main))
        trigger(main, KeyEvent.ACTION_DOWN); trigger(main, KeyEvent.ACTION_UP)
        assertEquals("SESIÓN", label(main))
        // While the GS1 dialog waits for a code, its trigger press scans into it.
        nav(main, R.id.nav_home)
        main.findViewById<View>(R.id.cardGs1)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The key goes to the dialog because its window, not the activity, has focus while it is
        // shown.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 293))
        BarcodeDecoder.showCode("7801234000025", "EAN13")
        // The dialog closes itself once the decoded code has landed in its field.
        Stage.waitUntil { !dialog.isShowing }
        assertEquals("7801234000025", ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).text.toString())
        waitForSearchHit(main, "PAN-NG-32 — Pantalón negro 32") // already catalogued: shown by a search
        trigger(main, KeyEvent.ACTION_UP)
        // In Search the trigger drives the barcode imager; a product code is searched.
        nav(main, R.id.nav_search)
        trigger(main, KeyEvent.ACTION_DOWN)
        BarcodeDecoder.showCode(gtin, "EAN13")
        waitForSearchHit(main)
        trigger(main, KeyEvent.ACTION_UP)
    }

    @Test
    fun sunmiBroadcastCodesRouteByKindAndSection() {
        // Set before start() so the app sees this manufacturer when it sets up its readers and
        // receivers.
        ShadowBuild.setManufacturer("SUNMI")
        Stage.signedIn()
        val main = start()
        nav(main, R.id.nav_capture)
        // A chip id goes to the section's EPC flow; a product code is an optical read here.
        sunmiScan("com.sunmi.scanner", 10071, "E2:80:11:70:00:00:02:01:A0:00:00:03")
        // The colon-separated hex arrives in the log as the plain 24-character EPC.
        Stage.waitUntil { "E280117000000201A0000003" in Stage.text(main, R.id.txtLog) }
        sunmiScan("com.sunmi.scanner", 10071, gtin)
        Stage.waitUntil { "$gtin (código)" in Stage.text(main, R.id.txtLog) }
        // A broadcast from any other app is dropped.
        sunmiScan("com.example.other", 10123, "E280117000000201A0000004")
        // A dropped broadcast leaves no toast for its code.
        assertFalse(ShadowToast.showedToast("Leído como etiqueta: E280117000000201A0000004"))
        nav(main, R.id.nav_receive)
        sunmiScan("com.sunmi.scanner", 10071, gtin)
        // In Receive a product code is refused with a toast instead of being recorded.
        assertEquals(
            "Se requiere EPC/UID de etiqueta; el código de producto no se registra aquí",
            ShadowToast.getTextOfLatestToast(),
        )
        nav(main, R.id.nav_search)
        sunmiScan("com.sunmi.scanner", 10071, gtin)
        waitForSearchHit(main)
    }

    @Test
    fun sunmiScanAuthAcceptsSystemUidsAndTrustedScannerPackages() {
        // Uid 1000 passes even without a package, and a listed scanner package passes with
        // surrounding spaces or with uid -1. An unlisted package with an app uid fails, as do no
        // package with -1 and an empty package.
        assertTrue(SunmiScanAuth.accept(null, 1000))
        assertTrue(SunmiScanAuth.accept("com.example.other", 9999))
        assertTrue(SunmiScanAuth.accept(" com.sunmi.codescanner ", 10071))
        assertTrue(SunmiScanAuth.accept("com.sunmi.scanner", -1))
        assertFalse(SunmiScanAuth.accept("com.example.other", 10000))
        assertFalse(SunmiScanAuth.accept(null, -1))
        assertFalse(SunmiScanAuth.accept("", 10071))
    }
}
