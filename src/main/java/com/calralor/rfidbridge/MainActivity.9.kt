package com.calralor.rfidbridge

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.VerifyClient
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.ChainwayBarcodeAdapter
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.TagRead
import com.calralor.rfidbridge.reader.pickBarcodeAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds one part of the MainActivity class: the verification counter and
// confirmation flow, the beep and vibration feedback, barcode reader setup, scan routing,
// and the search section. The members used here but declared in other parts are:
//   private fun showSection(section: Section)
//   private fun wireScannerInput(input: EditText, submit: () -> Unit)
//   private fun onRead(read: TagRead, origen: String, identifierKind: String, symbology: String?)
//   fun stopScan()
//   private fun submitReceiveEpc()
//   fun onVerifyEpc(rawEpc: String)
//   private fun doSearch()
//   private fun showItemDetail(item: PortalClient.ItemBrief)
class MainActivity : AppCompatActivity() {

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    internal lateinit var binding: ActivityMainBinding
    private var currentSection: Section = Section.HOME
    private lateinit var manual: ManualReaderAdapter

    // --- Barcode reader ---
    private lateinit var barcode: BarcodeAdapter
    private var barcodeReady = false
    private var barcodeDrivesTrigger = false
    private var scanRouteOverride: ((ScanEvent) -> Unit)? = null

    // --- Search ---
    internal lateinit var searchAdapter: ArrayAdapter<String>
    internal var searchResults: List<PortalClient.ItemBrief> = emptyList()

    // --- Verification ---
    private lateinit var verifyClient: VerifyClient
    internal var verifyExpected: Map<String, String> = emptyMap()
    internal var verifyGeneration = 0
    private var verifyDoc: VerifyClient.DocBrief? = null
    /**
     * Insertion-ordered sets ignore duplicate reads and keep the order of the first read.
     */
    internal val verifySeen = LinkedHashSet<String>()
    internal val verifyExtras = LinkedHashSet<String>()
    internal var verifyStartTs = 0L
    internal var verifyDone = false

    internal var verifyReady = false
    internal var verifySubmitting = false
    private var verifyTone: ToneGenerator? = null

    // ===== Verificación =====

    internal fun renderVerifyCounter() {
        val expected = verifyExpected.size
        val reconciled = verifySeen.size
        binding.sectionVerify.txtVerifyCounter.text = if (expected == 0) "— / —" else "$reconciled / $expected"
        // Integer percentage that rounds down, e.g. 3 seen of 7 expected gives 300 / 7 = 42. The
        // zero check avoids dividing by zero before a document is loaded.
        binding.sectionVerify.progressVerify.progress = if (expected == 0) 0 else (reconciled * 100 / expected)
        val extras = if (verifyExtras.isEmpty()) "" else " · ${verifyExtras.size} no esperados"
        binding.sectionVerify.txtVerifyDetail.text =
            if (expected == 0) "" else "Faltan ${expected - reconciled}$extras"
        // Confirm needs a loaded document, no submission in flight, and at least one read, either
        // reconciled or unexpected.
        binding.sectionVerify.btnVerifyConfirm.isEnabled =
            verifyReady && !verifySubmitting && verifyDoc != null && (reconciled > 0 || verifyExtras.isNotEmpty())
    }

    private fun onVerifyComplete() {
        verifyDone = true
        stopScan()
        // Elapsed seconds with one decimal, e.g. 12345 ms shows as "12.3".
        val elapsed = (System.currentTimeMillis() - verifyStartTs) / 1000.0
        binding.sectionVerify.txtVerifyStatus.text = "✓ COMPLETO en ${"%.1f".format(elapsed)} s"
        binding.sectionVerify.txtVerifyStatus.setTextColor(ContextCompat.getColor(this, R.color.success))
        binding.sectionVerify.txtVerifyCounter.setTextColor(ContextCompat.getColor(this, R.color.success))
        binding.sectionVerify.btnVerifyScan.text = "▶ Leer"
        beep(180)
        vibrate(400)
    }

    private fun confirmVerification() {
        val doc = verifyDoc ?: return
        if (!verifyReady || verifySubmitting) return
        // The generation is captured before the coroutine starts, so the result is paired with the
        // verification that was current when it was submitted.
        val generation = verifyGeneration
        // This is set before launching, so repeated taps return early at the guard above until the
        // submission finishes.
        verifySubmitting = true
        stopScan()  // parar la lectura durante el envío
        // Snapshot taken on the main thread; reads that arrive later are not sent. Reconciled EPCs
        // come first, then the unexpected ones, each in first-read order.
        val readEpcs = verifySeen.toList() + verifyExtras.toList()
        binding.sectionVerify.btnVerifyConfirm.isEnabled = false
        binding.sectionVerify.txtVerifyStatus.text = "Confirmando en el sistema…"
        // The network call runs on IO, and the result comes back on Main because it updates views.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = verifyClient.submitVerification(doc, readEpcs)
            withContext(Dispatchers.Main) {
                applyVerifyResult(generation, result)
            }
        }
    }

    private fun beep(ms: Int) {
        try {
            // The tone generator is created on first use and then reused. Its constructor can
            // throw, which is why the whole call is wrapped.
            if (verifyTone == null) verifyTone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            verifyTone?.startTone(ToneGenerator.TONE_PROP_BEEP, ms)
        } catch (_: Throwable) { /* el beep no debe tumbar la app */ }
    }

    private fun vibrate(ms: Long) {
        try {
            // If the vibrator service is missing or of another type, the cast yields null and
            // nothing vibrates.
            val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator ?: return
            // VibrationEffect exists only from API 26. Older devices use the deprecated
            // millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(ms)
            }
        } catch (_: Throwable) { /* la vibración no debe tumbar la app */ }
    }

    // ===== Lector de códigos ópticos =====

    private fun setupBarcode() {
        barcode = pickBarcodeAdapter(this)
        // connect is only tried when the adapter reports it is available, and the listener is
        // registered only when connect succeeds.
        barcodeReady = barcode.isAvailable && barcode.connect(this)
        if (barcodeReady) {
            // Reader events are posted to the UI thread because onScan touches views.
            barcode.setListener { ev -> runOnUiThread { onScan(ev) } }
        }
        barcodeDrivesTrigger = barcode is ChainwayBarcodeAdapter
        Diag.add("barcode: adapter=${barcode.name} disponible=${barcode.isAvailable} listo=$barcodeReady gatilloApp=$barcodeDrivesTrigger estado=${barcode.hardwareStatus() ?: "-"}")
    }

    /** Un dato del lector: se clasifica con [EpcFormat] como ID de chip o como código de producto. */
    private fun onScan(ev: ScanEvent) {
        val raw = ev.clean
        if (raw.isBlank()) return
        Diag.add("onScan: '$raw' simbologia=${ev.symbology ?: "-"} origen=${ev.source}")
        // An active override takes every non-blank event and skips classification entirely.
        scanRouteOverride?.let { it(ev); return }  // si hay una ruta alternativa, el evento va allí
        // Kinds other than the ones listed are ignored.
        when (EpcFormat.classify(raw, ev.symbology)) {
            EpcFormat.Kind.CHIP_ID -> onScannedChipId(ev)           // id de chip: etiqueta RFID en formato EPC
            EpcFormat.Kind.PRODUCT_BARCODE,
            EpcFormat.Kind.UNKNOWN -> onScannedProduct(raw, ev.symbology)  // producto (o desconocido)
            else -> {}
        }
    }

    private fun onScannedChipId(ev: ScanEvent) {
        // The EPC is normalized once, so every section receives the same form.
        val epc = EpcFormat.normalize(ev.clean)
        // Sections not listed, such as HOME and SEARCH, switch to capture before submitting.
        when (currentSection) {
            Section.CAPTURE -> manual.submit(epc)
            Section.RECEIVE -> { binding.sectionReceive.inputReceiveEpc.setText(epc); submitReceiveEpc() }
            Section.VERIFY  -> onVerifyEpc(epc)   // etiqueta de items → conciliación
            else            -> { showSection(Section.CAPTURE); manual.submit(epc) }  // HOME/búsqueda → capturar
        }
        Toast.makeText(this, "Leído como etiqueta: $epc", Toast.LENGTH_SHORT).show()
    }

    private fun onScannedProduct(valor: String, symbology: String? = null) {
        // Un código de producto no se registra como etiqueta en recepción ni en verificación;
        // en búsqueda se busca y en el resto se registra como lectura óptica.
        when (currentSection) {
            Section.RECEIVE, Section.VERIFY ->
                Toast.makeText(this, "Se requiere EPC/UID de etiqueta; el código de producto no se registra aquí", Toast.LENGTH_LONG).show()
            Section.SEARCH -> { buscarPorCodigo(valor) }
            else -> onRead(TagRead(valor), "Código óptico", "barcode", symbology)
        }
    }

    /** Búsqueda por código: va a la sección de búsqueda y busca el valor. */
    internal fun buscarPorCodigo(valor: String) {
        showSection(Section.SEARCH)
        binding.sectionSearch.inputSearch.setText(valor)
        doSearch()
    }

    // ===== Búsqueda de bienes =====

    private fun setupSearch() = with(binding.sectionSearch) {
        // The two-line layout is used, but the adapter fills only text1.
        searchAdapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_2, android.R.id.text1, mutableListOf())
        listSearchResults.adapter = searchAdapter
        btnSearchGo.setOnClickListener { doSearch() }
        inputSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        // Lo que el lector escribe en el campo dispara la búsqueda.
        wireScannerInput(inputSearch) { doSearch() }
        // getOrNull ignores a position that has no matching entry in searchResults.
        listSearchResults.setOnItemClickListener { _, _, pos, _ ->
            searchResults.getOrNull(pos)?.let { showItemDetail(it) }
        }
    }

}
