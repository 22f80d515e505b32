/*
 * Covers PrintActivity's label workflow: item search by typed or scanned code, EPC association,
 * choosing a paired Bluetooth printer, and sending the server's template script over RFCOMM. The
 * shadow Bluetooth adapter and device sockets act as the printer, so the tests can read the exact
 * bytes written or close the stream to make a send fail. settle waits until the activity's
 * lifecycle coroutines have all finished, so each assertion sees the server's answer. Other tests
 * check that late answers are dropped and the pure rules of PrinterPicker and PrintManager.
 */
package com.calralor.rfidbridge

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.print.PrintManager
import com.calralor.rfidbridge.print.PrinterPicker
import com.rscja.barcode.BarcodeDecoder
import kotlinx.coroutines.job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(BridgeTestRunner::class)
class PrintTest {
    private val printerMac = "00:11:22:33:44:55"
    private val newEpc = "E280117000000201A0000099"

    /** Bluetooth on, the connect permission granted and these devices paired, in this order. */
    private fun pair(vararg named: Pair<String, String>): List<BluetoothDevice> {
        // Calling pair again replaces the bonded set; with no arguments it leaves Bluetooth on
        // with nothing paired.
        shadowOf(Stage.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        val devices = named.map { (mac, name) -> ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) } }
        // A LinkedHashSet keeps the pairing order, so the picker's reordering of printers before
        // other devices is visible.
        adapter.setBondedDevices(LinkedHashSet(devices))
        return devices
    }

    /** The bytes the printer has received so far on its RFCOMM socket. */
    private fun received(device: BluetoothDevice): ByteArray {
        // Gets the device's shadow socket and reads its output sink. Each call consumes what it
        // reads, so a second call returns only bytes written after the first.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(PrintManager.SPP_UUID)).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /** Runs the main looper until every request the screen launched has answered and been handled. */
    private fun settle(activity: Activity) =
        Stage.waitUntil { (activity as LifecycleOwner).lifecycleScope.coroutineContext.job.children.none() }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun labelIsAssociatedAndPrintedOnAPairedPrinter() {
        Stage.signedIn()
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        main.findViewById<View>(R.id.btnAvatar)!!.click()
        // Profile menu item 6 starts PrintActivity, the same screen the Home card opens.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(6) }
        assertEquals(PrintActivity::class.java.name, Stage.nextStarted(main).component!!.className)
        main.findViewById<View>(R.id.cardPrint)!!.click()
        val intent = Stage.nextStarted(main)
        // The intent started by the card is reused to build PrintActivity, and MainActivity is
        // paused and stopped as it would be under the new screen.
        mainCtl.pause().stop()
        // Bluetooth is on but nothing is paired yet, for the "none paired" check further down.
        pair()
        val print = Robolectric.buildActivity(PrintActivity::class.java, intent).setup().get()
        settle(print)
        val spinner = print.findViewById<Spinner>(R.id.spinnerTemplate)!!
        assertEquals(listOf("Colgante 40x25 EPL (epl, 40x25)", "Caja 60x40 TSPL (tspl, 60x40)", "Prenda 50x30 ZPL (zpl, 50x30)"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })

        // Typed code, then a scanned one (trigger key held while the imager sees the barcode).
        type(print, R.id.inputSearch, "PAN-NG-32")
        print.findViewById<View>(R.id.btnSearch)!!.click()
        settle(print)
        assertEquals("PAN-NG-32", Stage.text(print, R.id.txtSelectedSku))
        // The scanned code only reaches the screen while this key is down; it is released after
        // the selection has changed.
        print.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 293))
        BarcodeDecoder.showCode("7801234000018", "EAN13")
        Stage.waitUntil { Stage.text(print, R.id.txtSelectedSku) == "CAM-AZ-M" }
        print.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 293))
        settle(print)
        assertEquals("Camisa azul M", Stage.text(print, R.id.txtSelectedName))

        // Association: a GTIN is refused here, a registered EPC by the server (409), a new one stored.
        val associate = print.findViewById<View>(R.id.btnAssociate)!!
        for ((epc, message) in listOf(
            "7801234000018" to "Eso es un código de producto (código de barras), no una etiqueta RFID. Usa el gatillo RFID para leer la etiqueta.",
            "E280117000000201A0000001" to "Ese EPC ya está registrado (revisa en el portal)",
            newEpc.lowercase() to "EPC asociado a CAM-AZ-M ✓",
        )) {
            type(print, R.id.inputEpc, epc)
            associate.click()
            settle(print)
            assertEquals(message, toast())
        }
        // The EPC was typed in lowercase but is stored in uppercase, linked to CAM-AZ-M's item ID.
        assertEquals("ITM-001", Stage.backend.state.tagByEpc(newEpc).itemId)

        val printBtn = print.findViewById<View>(R.id.btnPrint)!!
        printBtn.click()
        // With no printer connected, printing is refused before anything is sent to the server.
        assertEquals("Conecta la impresora primero", toast())

        // Printer: none paired → message; then the picker (printers first); then the remembered MAC.
        val connect = print.findViewById<View>(R.id.btnConnect)!!
        connect.click()
        settle(print)
        assertEquals("Impresora: ninguna emparejada", Stage.text(print, R.id.txtPrinterStatus))
        // Index 1 is the Zebra device; pairing order puts the headphones first.
        val printer = pair("AA:BB:CC:DD:EE:01" to "Auriculares", printerMac to "Zebra ZQ520")[1]
        connect.click()
        settle(print)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker lists the device whose name looks like a printer first, although it was
        // paired second.
        assertEquals(listOf("Zebra ZQ520", "Auriculares"), (0..1).map { picker.listView.adapter.getItem(it) })
        picker.listView.performItemClick(null, 0, 0)
        settle(print)
        // Choosing a printer stores its MAC, which the next connect uses without asking again.
        assertEquals(printerMac, Stage.prefs().printerMac)
        assertEquals("Impresora: conectada", Stage.text(print, R.id.txtPrinterStatus))
        ShadowBluetoothDevice.reset() // the next RFCOMM connection gets its own socket
        connect.click()
        settle(print)
        // The same picker is still the latest dialog, so the second connect went straight to the
        // remembered MAC.
        assertTrue(ShadowDialog.getLatestDialog() === picker)
        assertEquals("Impresora conectada", toast())

        // Print: the server's script for the template reaches the printer; the job is reported.
        spinner.setSelection(2)
        printBtn.click()
        settle(print)
        assertEquals("Etiqueta enviada a imprimir", toast())
        val job = Stage.backend.state.printJobs.values.single()
        assertEquals("TPL-ZPL", job.templateId)
        assertTrue(job.script.startsWith("^XA") && newEpc in job.script)
        // The bytes the printer received are exactly the script the server returned for the job,
        // with the new EPC inside.
        assertEquals(job.script, String(received(printer)))
        assertEquals("printed", job.status)

        // EPL template, and the printer stops taking bytes: the job is reported failed.
        spinner.setSelection(0)
        // Closing the sink makes the next write to the printer fail, so the job must be reported
        // as failed.
        shadowOf(printer.createRfcommSocketToServiceRecord(PrintManager.SPP_UUID)).outputStreamSink.close()
        printBtn.click()
        settle(print)
        assertEquals("Error al enviar a impresora", toast())
        val failed = Stage.backend.state.printJobs.values.last()
        assertEquals("TPL-EPL" to "failed", failed.templateId to failed.status)
        assertEquals("fallo Bluetooth", failed.detail)
    }

    @Test
    fun staleSearchAndAssociationAnswersAreDropped() {
        Stage.signedIn()
        val print = Robolectric.buildActivity(PrintActivity::class.java).setup().get()
        val search = print.findViewById<View>(R.id.btnSearch)!!
        // A search answered after a newer one (that finds nothing) must not select its item.
        type(print, R.id.inputSearch, "CAM-AZ-M")
        // Two searches are started without settling in between, so both are in flight and the
        // older answer can arrive after the newer one.
        search.performClick()
        type(print, R.id.inputSearch, "no-existe")
        search.performClick()
        settle(print)
        // The card stays hidden and printing stays off because the newer search found nothing and
        // the CAM-AZ-M answer was dropped.
        assertEquals(View.GONE, print.findViewById<View>(R.id.cardSelected)!!.visibility)
        assertFalse(print.findViewById<View>(R.id.btnPrint)!!.isEnabled)
        assertEquals("Sin resultados", toast())

        type(print, R.id.inputSearch, "CAM-AZ-M")
        search.click()
        settle(print)
        // An association answered after a new search is not shown as done for the new item.
        type(print, R.id.inputEpc, newEpc)
        // The association is not settled before the new search, so its answer arrives after
        // PAN-NG-32 has been selected.
        print.findViewById<View>(R.id.btnAssociate)!!.performClick()
        type(print, R.id.inputSearch, "PAN-NG-32")
        search.performClick()
        settle(print)
        assertEquals("PAN-NG-32", Stage.text(print, R.id.txtSelectedSku))
        // Neither a toast nor a log line claims the association for the item now shown.
        assertNotEquals("EPC asociado a CAM-AZ-M ✓", toast())
        assertFalse("Última asociación" in Stage.text(print, R.id.txtLog))
    }

    @Test
    fun printerPickerAndPrintManagerRules() {
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("Zebra ZQ520", "MY-TSC01", "Label maker", "Auriculares", null, " ").map(PrinterPicker::looksLikePrinter))
        val paired = listOf("AA:BB:CC:DD:EE:01", printerMac)
        // Surrounding spaces and case are ignored: the lowercase MAC still matches the uppercase
        // paired address, which is what gets returned.
        assertEquals(printerMac, PrinterPicker.rememberedMac(" ${printerMac.lowercase()} ", paired))
        assertNull(PrinterPicker.rememberedMac(" ", paired))
        assertNull(PrinterPicker.rememberedMac("99:99:99:99:99:99", paired))

        val printer = pair("AA:BB:CC:DD:EE:01" to "Auriculares", printerMac to "Zebra ZQ520")[1]
        val pm = PrintManager()
        // Sending before any connection fails.
        assertFalse(pm.sendHex("1B40"))
        assertFalse(pm.connectRemembered(null))
        assertFalse(pm.connectRemembered("99:99:99:99:99:99"))
        assertTrue(pm.connectRemembered(printerMac.lowercase()))
        assertTrue(pm.isConnected)
        assertTrue(pm.sendHex("1B400A"))
        // Text that is not hex is refused and writes nothing, so the sink holds only the three
        // bytes sent before it.
        assertFalse(pm.sendHex("ZZ"))
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x0A), received(printer))
        // The printer drops the link: connecting again fails and leaves nothing connected.
        printer.createRfcommSocketToServiceRecord(PrintManager.SPP_UUID).close()
        assertFalse(pm.connectRemembered(printerMac))
        assertFalse(pm.isConnected)
        assertFalse(pm.sendHex("1B"))
    }
}
