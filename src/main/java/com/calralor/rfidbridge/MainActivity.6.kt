package com.calralor.rfidbridge

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.TagRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Members declared in other parts of this class:
// private fun onScanButtonTap()
// private fun submitManual()
// private fun renderSessionChip()
// private fun showSessionDialog()
// private fun submitReceiveEpc()
// fun onVerifyEpc(rawEpc: String)
// fun buscarPorCodigo(valor: String)
class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding

    internal lateinit var prefs: AppPrefs
    internal lateinit var portalClient: PortalClient

    private lateinit var reader: ReaderAdapter
    private lateinit var coordinator: BridgeCoordinator

    /** Sesión de captura actual. */
    internal var currentSession: InventorySession? = null

    /** Área (ubicación física) actual donde se leen los tags. */
    private var currentArea: String = ""

    /** Áreas (locations) disponibles en el portal. */
    internal var areaList: List<PortalClient.LocationBrief> = emptyList()

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }
    private var currentSection: Section? = null

    /** Pide confirmar SKU y nombre antes de dar de alta un producto a partir de un código GS1. */
    internal fun showGs1ConfirmDialog(barcode: String, result: PortalClient.Gs1Result) {
        // The SKU defaults to the GTIN the portal returned, else the raw scanned code.
        val skuInput = EditText(this).apply { hint = "SKU"; setText(result.gtin ?: barcode) }
        val nameInput = EditText(this).apply { hint = "Nombre del producto"; setText(result.suggested?.name ?: "") }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(skuInput)
            addView(nameInput)
        }
        val message = buildString {
            append(if (result.validGtin) "GTIN válido" else "GTIN no estándar")
            if (result.found) append(" • sugerencia: ${result.source}")
        }
        AlertDialog.Builder(this)
            .setTitle("Confirmar alta")
            .setMessage(message)
            .setView(layout)
            .setPositiveButton("Crear producto") { _, _ ->
                val sku = skuInput.text.toString().trim()
                val name = nameInput.text.toString().trim()
                // The dialog still closes on this path, so the operator must reopen it to retry.
                if (sku.isBlank() || name.isBlank()) {
                    Toast.makeText(this, "SKU y nombre requeridos", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch(Dispatchers.IO) {
                    // runCatching turns any network or server failure into a failed result, which
                    // only shows a toast.
                    val created = runCatching { portalClient.createProduct(sku, name, barcode) }
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            if (created.isSuccess) "Producto creado" else "No se pudo crear el producto",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // region Captura

    private fun setupCapture() {
        binding.sectionCapture.btnScan.setOnClickListener { onScanButtonTap() }
        binding.sectionCapture.txtSessionName.setOnClickListener { showSessionDialog() }
        binding.sectionCapture.txtAreaChip.setOnClickListener { showAreaDialog() }
        binding.sectionCapture.btnSend.setOnClickListener { coordinator.flushNow() }

        binding.sectionCapture.btnAdd.setOnClickListener { submitManual() }
        wireScannerInput(binding.sectionCapture.inputEpc) { submitManual() }
        // The saved area is restored only when the saved session id matches the current one. With
        // no session the comparison is against "", so an area saved without a session still
        // applies. A blank saved area falls back to the session's location, then the preferred
        // location.
        currentArea = if (prefs.captureSessionId == (currentSession?.id ?: "")) {
            prefs.captureArea.ifBlank { currentSession?.locationId ?: prefs.location }
        } else {
            currentSession?.locationId ?: prefs.location
        }
        renderSessionChip()
        renderAreaChip()
        loadAreas()
    }

    /** Descarga las áreas del portal. */
    private fun loadAreas() {
        lifecycleScope.launch(Dispatchers.IO) {
            val locations = portalClient.locations()
            // Assigned on the main thread because showAreaDialog reads areaList there.
            withContext(Dispatchers.Main) { areaList = locations }
        }
    }

    private fun renderAreaChip() {
        binding.sectionCapture.txtAreaChip.text = "📍 Área: ${currentArea.ifBlank { "—" }}"
    }

    private fun showAreaDialog() {
        // If the download has not finished yet, areaList is empty and only the custom option is
        // offered.
        val names = areaList.map { it.name }.toMutableList()
        val labels = (names + "✏️ Otra (escribir)…").toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Área actual")
            .setItems(labels) { _, which ->
                if (which == labels.size - 1) promptCustomArea()
                else {
                    currentArea = names[which]
                    renderAreaChip()
                    Toast.makeText(this, "Área: ${currentArea}", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun promptCustomArea() {
        val input = EditText(this).apply { hint = "Nombre del área"; setText(currentArea) }
        AlertDialog.Builder(this)
            .setTitle("Área actual")
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 0)
                addView(input)
            })
            .setPositiveButton("Usar") { _, _ ->
                val v = input.text.toString().trim()
                if (v.isNotBlank()) { currentArea = v; renderAreaChip() }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Cablea un campo como entrada de escáner (Bluetooth / USB HID).
     *
     * - Muchos escáneres envían el código seguido de Enter → acción de teclado.
     * - Algunos teclados Bluetooth envían sólo caracteres + ENTER como evento de tecla.
     * - Si el salto de línea llega como texto, se detecta en el propio campo.
     */
    private fun wireScannerInput(input: EditText, submit: () -> Unit) {
        input.setOnEditorActionListener { _, _, _ ->
            submit()
            // Returning true consumes every editor action, whatever its id.
            true
        }
        input.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                submit()
                true
            } else {
                false
            }
        }
        // Auto-detección de Enter embebido en el texto.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: return
                if (text.contains('\n') || text.contains('\r')) {
                    // Replacing the text fires this watcher again, but the cleaned text has no
                    // line breaks, so the second pass does nothing. submit() runs after the
                    // replacement so it sees the field without the line break.
                    input.setText(text.replace("\n", "").replace("\r", ""))
                    submit()
                }
            }
        })
    }

    // endregion

    /**
     * Lectura normalizada; se enruta según la sección activa.
     * En captura se encola con el área fijada por el operador.
     */
    private fun onRead(
        read: TagRead,
        origen: String = reader.name,
        identifierKind: String = "chip",
        symbology: String? = null,
    ) {
        runOnUiThread {
            // The posted block can run after the activity is closing. Touching views or the
            // coordinator then is skipped.
            if (isDestroyed || isFinishing) return@runOnUiThread
            Diag.add("onRead: epc=${read.epc} via=$origen")
            when (currentSection) {
                Section.RECEIVE -> {
                    binding.sectionReceive.inputReceiveEpc.setText(read.epc)
                    submitReceiveEpc()
                }
                Section.VERIFY -> onVerifyEpc(read.epc)
                Section.SEARCH -> buscarPorCodigo(read.epc)
                else -> {
                    // Fallback order: operator's area, then the session location, then the
                    // preferred location, then the reader id, then a fixed placeholder. This means
                    // a queued capture never gets a blank area.
                    val area = currentArea.ifBlank { currentSession?.locationId.orEmpty() }
                        .ifBlank { prefs.location }
                        .ifBlank { prefs.readerId }
                        .ifBlank { "SIN-UBICACION" }
                    val entry = coordinator.prepareRead(read, area, identifierKind, symbology)
                    // Only an open session's id is attached. A closed session or no session stores
                    // the capture with null.
                    val activeSession = currentSession?.takeIf { it.isOpen() }?.id
                    (application as BridgeApp).storeCapture(entry, activeSession) { _, _ ->
                        Diag.add("stored: epc=${read.epc} kind=$identifierKind")
                    }
                }
            }
        }
    }

    /**
     * Lectura NFC/HF. En Recepción va al campo de recepción, en Verificación se verifica
     * y en los demás modos se procesa como una lectura normal.
     */
    private fun onNfcRead(read: TagRead) {
        if (currentSection == Section.RECEIVE) {
            runOnUiThread {
                binding.sectionReceive.inputReceiveEpc.setText(read.epc)
                submitReceiveEpc()
            }
        } else if (currentSection == Section.VERIFY) {
            onVerifyEpc(read.epc)
        } else {
            // onRead posts to the UI thread itself. The origin label overrides the reader's name
            // in the diagnostic log.
            onRead(read, origen = "NFC / HF")
        }
    }
}
