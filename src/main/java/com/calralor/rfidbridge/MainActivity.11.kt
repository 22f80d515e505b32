package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import java.util.Locale
import kotlin.collections.ArrayDeque

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: AppPrefs
    private lateinit var deviceApiSerial: DeviceApiSerialReaderAdapter
    private lateinit var sunmi: SunmiReaderAdapter
    private lateinit var uhfDemoA11y: UhfDemoA11yReaderAdapter
    private lateinit var barcode: BarcodeAdapter
    private lateinit var manual: ManualReaderAdapter
    private lateinit var reader: ReaderAdapter

    private var inventoryRunning = false
    private var usingSdkReader = false
    private var barcodeDrivesTrigger = false
    private var barcodeReady = false
    private var scanRouteOverride: ((ScanEvent) -> Unit)? = null
    private val geiger = GeigerLocator()

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }
    private var currentSection: Section? = null

    /**
     * Read history; the first element is taken as the most recent read.
     */
    private val recent = ArrayDeque<String>()

    companion object

    // ---- Reader pick ----------

    private data class ReaderPick(
        val winner: ReaderAdapter?,
        val serialOk: Boolean,
        val a11yOk: Boolean,
        val chainwayChoice: ReaderAdapter,
        val sunmiDevice: Boolean
    )

    /** Apply a pick: wire the reader (manual fallback when there is no winner),
     *  refresh UI, kick capture. */
    private fun applyReaderPick(pick: ReaderPick?) {
        val winner = pick?.winner
        /**
         * This is reset before swapping readers so that a continuous-mode trigger press starts the
         * new reader instead of stopping it.
         */
        inventoryRunning = false
        usingSdkReader = winner != null
        /**
         * The manual adapter is connected only when there is no winner, and it then also becomes
         * the active reader.
         */
        reader = winner ?: manual.also { it.connect(this) }
        /**
         * The manual/QR channel is started on every pick, even when a hardware reader won, so
         * manual and QR reads always reach onRead tagged "Manual / QR".
         */
        manual.startInventory { read -> onRead(read, "Manual / QR") }

        Diag.add("selectReader: rfMode=${prefs.rfMode} usingSdkReader=$usingSdkReader " +
            "reader=${reader.name} serial=${deviceApiSerial.isAvailable()} " +
            "a11y=${uhfDemoA11y.isAvailable()} chainway=${pick?.chainwayChoice?.isAvailable()} " +
            "sunmi=${sunmi.isAvailable()} sunmiDevice=${pick?.sunmiDevice} status=${reader.hardwareStatus()}")

        maybeHintA11y(pick?.sunmiDevice == true, pick?.serialOk == true, pick?.a11yOk == true)

        renderHomeInfo()
        renderScanIndicator(false)
        /**
         * Capture restarts only while the capture section is shown and continuous scan is on.
         */
        if (currentSection == Section.CAPTURE && prefs.continuousScan) startScan()
    }

    // Accessibility hint for the trigger path; currently a no-op.
    @Suppress("UNUSED_PARAMETER")
    private fun maybeHintA11y(sunmiDevice: Boolean, serialOk: Boolean, a11yUp: Boolean) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onHintConfirmed(activity: MainActivity, dialog: DialogInterface, which: Int) {
        UhfDemoA11yReaderAdapter.openAccessibilitySettings(activity)
    }

    private fun showRfModeDialog() {
        val options = arrayOf("UHF 860-960 MHz (Gen2)", "HF 13.56 MHz (ISO15693)")
        // Only "hf" preselects the HF option; any other stored value shows UHF as checked.
        val checked = if (prefs.rfMode == "hf") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Modo de lectura RFID")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                prefs.rfMode = if (which == 1) "hf" else "uhf"
                selectReader()
                renderHomeInfo()
                Toast.makeText(this, "Modo ${if (which == 1) "HF" else "UHF"} activo", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * When reader is not yet initialized, the RSSI check is skipped and the dialog opens normally.
     */
    private fun showLocateDialog() {
        // The uhfdemo accessibility channel delivers no RSSI, so locating can't work there.
        if (::reader.isInitialized && reader is UhfDemoA11yReaderAdapter) {
            AlertDialog.Builder(this)
                .setTitle("Localizar no disponible")
                .setMessage("El canal UHF del L3 (tabla del uhfdemo) no entrega RSSI. El Geiger no puede medir distancia y sonaría como si la etiqueta estuviera cerca. Usa un C72 o espera el canal oficial SUNMI.")
                .setPositiveButton("Entendido", null)
                .show()
            return
        }
        // Prefill with the code of the most recent read.
        val prefill = recent.firstOrNull()?.substringBefore("  ")?.trim() ?: ""
        val input = EditText(this).apply {
            hint = "UID / EPC de la etiqueta a buscar"
            setText(prefill)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("Localizar etiqueta")
            .setMessage("Apunta con la antena y acércate: el beep se acelera al aproximarte. En HF acerca la etiqueta (alcance de cm).")
            .setView(layout)
            .setPositiveButton("Buscar") { _, _ ->
                val epc = input.text.toString().trim().uppercase(Locale.ROOT)
                if (epc.isNotBlank()) {
                    startLocating(epc)
                } else {
                    Toast.makeText(this, "Indica el UID/EPC a buscar", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun startLocating(epc: String) {
        // Proximity updates are posted to the UI thread because they change views.
        geiger.start(epc) { prox -> runOnUiThread { renderLocateState(prox) } }
        showSection(Section.CAPTURE)
        // Long codes are cut to 16 characters for the toast; a 24-character EPC shows only its
        // first 16.
        Toast.makeText(this, "\uD83C\uDFAF Buscando ${epc.take(16)}… aprieta el gatillo y barre", Toast.LENGTH_LONG).show()
        // Shows "BUSCANDO" right away, before any proximity update arrives.
        renderLocateState(GeigerLocator.Proximity.NONE)
    }

    private fun stopLocating() {
        geiger.stop()
        // Puts the scan button back to the real inventory state, replacing the locate label.
        renderScanIndicator(inventoryRunning)
        Toast.makeText(this, "Localización detenida", Toast.LENGTH_SHORT).show()
    }

    private fun renderLocateState(prox: GeigerLocator.Proximity) {
        val capture = binding.sectionCapture
        val (label, background) = when (prox) {
            GeigerLocator.Proximity.VERY_NEAR -> "\uD83C\uDFAF MUY CERCA" to R.drawable.bg_scan_active
            GeigerLocator.Proximity.NEAR -> "\uD83C\uDFAF CERCA" to R.drawable.bg_scan_active
            GeigerLocator.Proximity.FAR -> "\uD83C\uDFAF LEJOS" to R.drawable.bg_scan_idle
            GeigerLocator.Proximity.NONE -> "\uD83C\uDFAF BUSCANDO" to R.drawable.bg_scan_idle
        }
        capture.txtScanLabel.text = label
        capture.btnScan.setBackgroundResource(background)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Trace physical-key presses so trigger mappings can be verified via Diag.
        if (event != null && event.repeatCount == 0) {
            Diag.add("onKeyDown: keyCode=$keyCode esGatillo=${isTriggerKey(keyCode)} usingSdkReader=$usingSdkReader")
        }
        // Only the first press counts; auto-repeat events from a held trigger would otherwise flip
        // the continuous toggle over and over.
        if (isTriggerKey(keyCode) && event != null && event.repeatCount == 0) {
            // Barcode scan takes the trigger in the search section or when a scan route override is set.
            if (barcodeReady && (currentSection == Section.SEARCH || scanRouteOverride != null)) {
                // If the barcode scan does not start, the press falls through to RFID handling
                // below.
                if (barcode.startScan()) return true
            }
            if (currentSection == Section.HOME || currentSection == Section.SEARCH) {
                showSection(Section.CAPTURE)
            }
            if (usingSdkReader) {
                // Continuous mode toggles the inventory; otherwise the trigger starts it.
                if (prefs.continuousScan) {
                    if (inventoryRunning) stopScan() else startScan()
                } else {
                    startScan()
                }
                return true
            }
            // No SDK reader: only visual feedback, the key is passed on.
            renderScanIndicator(true)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val isTrigger = isTriggerKey(keyCode)
        // Release stops the barcode scan only when barcodeDrivesTrigger is set; the press side
        // does not check that flag.
        if (isTrigger && barcodeReady && barcodeDrivesTrigger
            && (currentSection == Section.SEARCH || scanRouteOverride != null)) {
            barcode.stopScan()
            return true
        }
        if (isTriggerKey(keyCode)) {
            // Trigger released: unless continuous scan is on, the session ends.
            if (usingSdkReader && !prefs.continuousScan) stopScan()
            // The release is consumed only with an SDK reader; otherwise it passes on, as the
            // press did.
            if (usingSdkReader) return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /// Hardware scan-trigger keycodes.
    private fun isTriggerKey(keyCode: Int): Boolean =
        keyCode in intArrayOf(139, 280, 293, 311, 312, 313, 522, 523, 1015)

}
