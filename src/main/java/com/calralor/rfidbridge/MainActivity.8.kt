package com.calralor.rfidbridge

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.net.VerifyClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding

    internal lateinit var receivingClient: ReceivingClient
    private lateinit var verifyClient: VerifyClient

    private var usingSdkReader = false
    private var inventoryRunning = false

    private val receiveLog = mutableListOf<String>()
    private lateinit var receiveLogAdapter: ArrayAdapter<String>

    internal var verifyDocs: List<VerifyClient.DocBrief> = emptyList()

    // ---- Verification session state -----------------------------------------
    private var verifyDoc: VerifyClient.DocBrief? = null
    internal var verifyExpected: Map<String, String> = emptyMap()   // keyed by EPC
    internal val verifySeen = linkedSetOf<String>()
    internal val verifyExtras = linkedSetOf<String>()
    // Session is ready only after the expected list loaded.
    internal var verifyReady = false
    internal var verifyDone = false
    internal var verifySubmitting = false
    internal var verifyStartTs = 0L

    internal fun loadReceipts() {
        // The list is fetched off the main thread and handed back to Main for UI updates.
        lifecycleScope.launch(Dispatchers.IO) {
            val list = receivingClient.listOpenReceipts()
            withContext(Dispatchers.Main) { onReceiptsLoaded(list) }
        }
    }

    // =====================================================================
    // MODO RECIBIR
    // =====================================================================

    /** Submits the EPC in the receive field against the selected receipt. */
    private fun submitReceiveEpc() {
        val rec = getSelectedReceipt() ?: return Toast.makeText(this, "Selecciona una recepción", Toast.LENGTH_SHORT).show()
        val epc = binding.sectionReceive.inputReceiveEpc.text.toString().trim()
        if (epc.isBlank()) return
        // The field is cleared before the product-code check, so rejected input does not stay in
        // it.
        binding.sectionReceive.inputReceiveEpc.setText("")
        if (rejectIfProductBarcode(epc)) {
            appendReceiveLog("✗ $epc: es un código de producto, no una etiqueta")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val result = receivingClient.scanEpc(rec.id, epc)
            withContext(Dispatchers.Main) { onReceiveEpcResult(result, epc) }
        }
    }

    private fun showPoValidation() {
        val rec = getSelectedReceipt() ?: return
        // A receipt without a purchase order has nothing to validate, so no request is made.
        if (rec.purchase_order_id == null) {
            Toast.makeText(this, "Recepción libre (sin OC)", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val summary = receivingClient.poValidation(rec.id)
            withContext(Dispatchers.Main) { onPoValidated(summary) }
        }
    }

    private fun confirmCloseReceipt() {
        val rec = getSelectedReceipt() ?: return
        AlertDialog.Builder(this)
            .setTitle("Cerrar ${rec.reference}")
            .setMessage("Al cerrar se bloquean las líneas y se sincroniza con el ERP. ¿Continuar?")
            .setPositiveButton("Cerrar") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    closeReceipt(rec)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    internal fun appendReceiveLog(text: String) {
        // Newest entries go first; past 100, the last and oldest entry is dropped.
        receiveLog.add(0, text)
        if (receiveLog.size > 100) receiveLog.removeAt(receiveLog.size - 1)
        receiveLogAdapter.notifyDataSetChanged()
    }

    // =====================================================================
    // MODO VERIFICAR
    // =====================================================================

    private fun setupVerify() {
        binding.sectionVerify.apply {
            btnRefreshVerifyDocs.setOnClickListener { loadVerifyDocs() }
            spinnerVerifyDocs.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // getOrNull ignores positions outside the current document list.
                    verifyDocs.getOrNull(pos)?.let { selectVerifyDoc(it) }
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            btnVerifyScan.setOnClickListener {
                // The label is set after the toggle, so it shows the new reading state.
                if (usingSdkReader) { if (inventoryRunning) stopScan() else startScan(); btnVerifyScan.text = if (inventoryRunning) "⏸ Detener" else "▶ Leer" }
                else Toast.makeText(this@MainActivity, "Aprieta el gatillo del equipo o captura el EPC abajo", Toast.LENGTH_SHORT).show()
            }
            btnVerifyConfirm.setOnClickListener { confirmVerification() }
            wireScannerInput(inputVerifyEpc) {
                val epc = inputVerifyEpc.text.toString().trim()
                if (epc.isNotEmpty()) {
                    inputVerifyEpc.setText("")
                    onVerifyEpc(epc)
                }
            }
        }
    }

    private fun loadVerifyDocs() {
        lifecycleScope.launch(Dispatchers.IO) {
            val list = verifyClient.listOpenDocuments()
            withContext(Dispatchers.Main) { onVerifyDocsLoaded(list) }
        }
    }

    private fun selectVerifyDoc(doc: VerifyClient.DocBrief) {
        // Reading is stopped before the session is reset and the new list is fetched.
        stopScan()
        // Each selection bumps the counter, so a list fetched for a previously selected document
        // can be told apart from the current session when it arrives.
        val gen = ++verifyGeneration  // new session; handed on with the fetched list
        verifyDoc = doc
        // With verifyReady false, onVerifyEpc drops every scan until the expected list for this
        // document is loaded.
        verifyReady = false
        verifySubmitting = false
        verifyDone = false
        verifyExpected = emptyMap()
        verifySeen.clear(); verifyExtras.clear()
        renderVerifyCounter()
        binding.sectionVerify.txtVerifyStatus.text = "Bajando lista esperada…"
        lifecycleScope.launch(Dispatchers.IO) {
            val expected = verifyClient.fetchExpectedEpcs(doc)
            withContext(Dispatchers.Main) { onVerifyExpectedFetched(gen, expected) }
        }
    }

    internal var verifyGeneration = 0

    /** Scanner EPC for the verification screen, handled on the UI thread. */
    internal fun onVerifyEpc(rawEpc: String) {
        // All session state is read and changed on the main thread, whichever thread the scanner
        // calls from.
        runOnUiThread {
            // Upper-casing makes scans that differ only in letter case count as one EPC.
            val epc = rawEpc.trim().uppercase()
            if (epc.isEmpty() || verifyDone) return@runOnUiThread
            if (!verifyReady || verifySubmitting) return@runOnUiThread  // pre-carga / envío: silenciosos
            // The timer starts at the first scan accepted after loading, even if it later proves a
            // duplicate.
            if (verifyStartTs == 0L) verifyStartTs = System.currentTimeMillis()
            val isExpected = verifyExpected.containsKey(epc)
            // An EPC lands in exactly one set; add returns false for a repeat, which ends handling
            // below.
            val inserted = if (isExpected) verifySeen.add(epc) else verifyExtras.add(epc)
            if (!inserted) return@runOnUiThread  // duplicado no suma ni beepea
            renderVerifyCounter()

            if (isExpected) beep(30)

            // Complete once every expected EPC has been seen.
            if (verifyExpected.isNotEmpty() && verifySeen.size == verifyExpected.size) {
                onVerifyComplete()
            }
        }
    }
}
