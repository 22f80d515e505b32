/*
 * Drives MainActivity's Home and search screens and the GS1 quick-create flow against the test
 * backend. Each UI test signs in, launches the activity and waits for the reader line to mention
 * UHF before it interacts. Search is checked in a fixed order: the portal, then the local offline
 * catalog, then the empty message. GS1 goes either to a search or to a confirm dialog that creates
 * an item. A final pure test covers EpcFormat's GTIN check digit and its code classification.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.BatteryManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.Stage.nav
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.sync.OfflineQueueDb
import com.rscja.barcode.BarcodeDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(BridgeTestRunner::class)
class HomeSearchTest {

    /**
     * Clears any code staged with BarcodeDecoder.showCode so that a scan set up in one test is not
     * seen by the next.
     */
    @After fun tearDown() = BarcodeDecoder.reset()

    private fun launch(): MainActivity {
        Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for "UHF" in the hardware line makes sure the reader has finished starting
        // before the test clicks or scans.
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).contains("UHF") }
        return main
    }

    private fun rows(main: MainActivity): List<String> {
        val list = main.findViewById<ListView>(R.id.listSearchResults)!!
        // Reads the adapter rather than the child views, so rows count even when they are not laid
        // out; each row is compared by its toString.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /**
     * Returns null when no dialog has been shown yet; callers compare dialogs by identity to tell
     * a new dialog from the one they submitted.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun homeShowsOperatorReaderBatteryAlertsAndCardsOpenTheirScreens() {
        shadowOf(Stage.app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
        val main = launch()
        val alerts = main.findViewById<LinearLayout>(R.id.containerAlerts)!!
        // The backend's alerts are loaded asynchronously, so the test waits for all four rows
        // before checking the first and the last.
        Stage.waitUntil { alerts.childCount == 4 }
        assertEquals("⛔  Lector sin latido\nRDR-002 no envía latidos desde hace 2 h", (alerts.getChildAt(0) as TextView).text)
        assertEquals("⚠️  Etiquetas sin asociar\n3 EPC leídos sin producto en Probadores", (alerts.getChildAt(3) as TextView).text)
        assertEquals("Hola, ana", Stage.text(main, R.id.txtGreeting))
        assertEquals("Bodega central • RDR-001", Stage.text(main, R.id.txtGreetingSub))
        assertTrue(Stage.text(main, R.id.txtHardwareSub).matches(Regex("Chainway UHF • UHF \\d+dBm.*")))
        // A green dot means the reader is connected; the filter must match the success color
        // applied with SRC_ATOP exactly.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(main, R.color.success), PorterDuff.Mode.SRC_ATOP),
            main.findViewById<ImageView>(R.id.imgHardwareDot)!!.colorFilter)
        assertEquals("🔋 73%", Stage.text(main, R.id.txtBattery))

        main.findViewById<View>(R.id.cardCapture)!!.click()
        assertTrue(main.findViewById<View>(R.id.sectionCapture)!!.isShown)
        nav(main, R.id.nav_home)
        main.findViewById<View>(R.id.cardReceive)!!.click()
        assertTrue(main.findViewById<View>(R.id.sectionReceive)!!.isShown)
        // No alerts left at the portal → the empty text on return to Home.
        Stage.backend.state.alerts.clear()
        nav(main, R.id.nav_home)
        Stage.waitUntil { alerts.childCount == 1 }
        // The identity check proves that the single child is the txtAlertsEmpty view itself and
        // not an alert row.
        assertTrue(alerts.getChildAt(0) === main.findViewById<View>(R.id.txtAlertsEmpty) && alerts.getChildAt(0).isShown)
        main.findViewById<View>(R.id.cardPrint)!!.click()
        assertEquals(PrintActivity::class.java.name, Stage.nextStarted(main).component!!.className)
        main.findViewById<View>(R.id.cardGs1)!!.click()
        assertEquals("Alta rápida GS1", shadowOf(latestDialog()).title)
    }

    @Test
    fun searchPortalThenOfflineCatalogThenNothing() {
        // The item is stored before launch; its barcode is one the portal does not know, so only
        // the offline fallback can find it.
        OfflineQueueDb(Stage.app).upsertItems(listOf(OfflineQueueDb.OfflineItem("ITM-OFF", "OFF-1", "Polera offline", barcode = "7801234000995")))
        val main = launch()
        nav(main, R.id.nav_search)
        val input = main.findViewById<EditText>(R.id.inputSearch)!!
        input.setText("camisa")
        main.findViewById<View>(R.id.btnSearchGo)!!.click()
        Stage.waitUntil { rows(main) == listOf("CAM-AZ-M — Camisa azul M") }
        val list = main.findViewById<ListView>(R.id.listSearchResults)!!
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("Camisa azul M", shadowOf(latestDialog()).title)
        assertEquals("SKU: CAM-AZ-M\nBarcode: 7801234000018\nMarca: Andes Wear\nCategoría: Camisas\nTalla: M\nColor: Azul\n",
            shadowOf(latestDialog()).message)
        // Wedged: the portal has no such barcode → the offline catalog's item.
        input.setText("7801234000995\n")
        Stage.waitUntil { rows(main) == listOf("OFF-1 — Polera offline") }
        // Scanned by the imager on the trigger: nothing anywhere.
        BarcodeDecoder.showCode("ZX-404", "CODE128")
        // The code is staged before this key press, so the search handles ZX-404, which neither
        // the portal nor the offline catalog contains.
        main.onKeyDown(139, KeyEvent(KeyEvent.ACTION_DOWN, 139))
        Stage.waitUntil { Stage.text(main, R.id.txtSearchEmpty) == "Sin resultados para \"ZX-404\"." }
        assertTrue(rows(main).isEmpty() && main.findViewById<View>(R.id.txtSearchEmpty)!!.isShown)
    }

    /** Opens GS1 from Home, submits [code]; returns the dialog that follows, if any. */
    private fun gs1(main: MainActivity, code: String): AlertDialog? {
        nav(main, R.id.nav_home)
        main.findViewById<View>(R.id.cardGs1)!!.click()
        val ask = latestDialog()!!
        Stage.edits(ask.window!!.decorView).single().setText(code)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).click()
        // Stops waiting either when a different dialog appears, as for create, or when the search
        // section shows, as for a known code, which opens no new dialog.
        Stage.waitUntil { latestDialog() !== ask || main.findViewById<View>(R.id.sectionSearch)!!.isShown }
        // Returning null when the latest dialog is still the input one lets callers tell the
        // search path from the confirm path.
        return latestDialog()?.takeIf { it !== ask }
    }

    /**
     * Goes through gs1 to the confirm dialog, which is expected to show the code in its first
     * field, then replaces the SKU and name and confirms.
     */
    private fun create(main: MainActivity, code: String, sku: String, name: String) {
        val confirm = gs1(main, code)!!
        assertEquals("Confirmar alta", shadowOf(confirm).title)
        // The destructuring depends on the confirm dialog holding exactly these two edit fields,
        // SKU first and name second.
        val (skuInput, nameInput) = Stage.edits(confirm.window!!.decorView)
        assertEquals(code, skuInput.text.toString())
        skuInput.setText(sku); nameInput.setText(name)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).click()
    }

    @Test
    fun gs1KnownCodeSearchesElseCreatesItem() {
        val main = launch()
        assertNull(gs1(main, "7801234000018"))
        Stage.waitUntil { rows(main) == listOf("CAM-AZ-M — Camisa azul M") }
        // Blank name refused: nothing created.
        create(main, "7801234000995", "POL-AZ", " ")
        assertEquals("SKU y nombre requeridos", ShadowToast.getTextOfLatestToast())
        // After the refusal the confirm dialog is still the latest one shown, so the code was
        // classified as a valid GTIN with a gs1_prefix suggestion and nothing was created.
        assertEquals("GTIN válido • sugerencia: gs1_prefix", shadowOf(latestDialog()).message)
        create(main, "7801234000995", "POL-AZ", "Polera azul")
        Stage.waitUntil { ShadowToast.getTextOfLatestToast() == "Producto POL-AZ creado ✓" }
        val item = Stage.backend.state.itemBySku("POL-AZ")
        assertEquals("Polera azul" to "7801234000995", item.name to item.barcode)
        // PRUEBA-1 is not a GTIN but still reaches the confirm dialog; the backend then refuses
        // CAM-AZ-M because that SKU already exists.
        create(main, "PRUEBA-1", "CAM-AZ-M", "Otra camisa")
        Stage.waitUntil { ShadowToast.getTextOfLatestToast() == "El SKU ya existe" }
        // Only POL-AZ was added, so the total is 7; the blank-name and duplicate attempts left no
        // item behind.
        assertEquals(7, Stage.backend.state.items.size)
    }

    @Test
    fun gtinCheckDigitAndClassification() {
        // These follow the GS1 mod-10 check. For 96385074, the digits 9638507 weighted
        // 3,1,3,1,3,1,3 from the left sum to 86, and (10 - 6) % 10 gives the check digit 4.
        for (good in listOf("96385074", "036000291452", "4006381333931", "17801234000039")) assertTrue(good, EpcFormat.looksLikeGtin(good))
        // 96385075 and 4006381333932 differ only in the check digit; 400638133393 is the valid
        // 13-digit code without its last digit; a letter or the empty string fails as well.
        for (bad in listOf("96385075", "4006381333932", "400638133393", "40063813339A1", "")) assertFalse(bad, EpcFormat.looksLikeGtin(bad))
        // Surrounding spaces are ignored when classifying a barcode.
        assertEquals(EpcFormat.Kind.PRODUCT_BARCODE, EpcFormat.classify(" 7801234000018 "))
        // Colon-separated lowercase hex counts as a chip ID, so separators and case are normalised
        // first.
        assertEquals(EpcFormat.Kind.CHIP_ID, EpcFormat.classify("e2:80:11:70:00:00:02:01:a0:00:00:01"))
        // A symbology argument naming a barcode type keeps this short hex string from being
        // classed as anything.
        assertEquals(EpcFormat.Kind.UNKNOWN, EpcFormat.classify("E2801170", "EAN_13"))
        // Nine hex characters are classed as neither a barcode nor a chip ID.
        assertEquals(EpcFormat.Kind.UNKNOWN, EpcFormat.classify("E28011700"))
    }
}
