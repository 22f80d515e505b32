package com.calralor.rfidbridge

import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: AppPrefs
    private lateinit var reader: ReaderAdapter
    private lateinit var manual: ManualReaderAdapter
    private lateinit var sessionManager: InventorySessionManager
    private var currentSession: InventorySession? = null
    private var areaList: List<PortalClient.LocationBrief> = emptyList()
    private var currentArea: String? = null

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    private var currentSection = Section.HOME
    private var verifyGeneration = 0
    private var usingSdkReader = false
    private var inventoryRunning = false
    private val geiger = GeigerLocator()

    /**
     * Arranca el inventario continuo. Solo actúa si el SDK es el lector
     * activo y el inventario no está ya en marcha.
     */
    private fun startScan() {
        // Calls that arrive before the reader is set up are ignored instead of throwing on the
        // lateinit field.
        if (!::reader.isInitialized) return
        if (!usingSdkReader || inventoryRunning) return
        // Sección y generación de esta pantalla: una lectura tardía del driver
        // no debe entrar en otra sección ni, en verificación, en una pantalla
        // más nueva que la que inició el inventario.
        val mySection = currentSection
        val myGeneration = verifyGeneration
        try {
            reader.startInventory { read ->
                runOnUiThread {
                    // Checked on the UI thread, so a read queued before a section change is
                    // dropped rather than applied to the new screen.
                    if (currentSection != mySection) return@runOnUiThread
                    if (mySection == Section.VERIFY && myGeneration != verifyGeneration) {
                        return@runOnUiThread
                    }
                    onRead(read)
                }
            }
        } catch (e: Exception) {
            // Reached only while inventoryRunning is still false (see the guard above), so the
            // flag needs no reset here.
            renderScanIndicator(false)
            Toast.makeText(this, "No se pudo iniciar el lector: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }
        // Fuente de verdad: el estado real del inventario según el lector.
        inventoryRunning = reader.inventoryStarted()
        renderScanIndicator(inventoryRunning)
        if (!inventoryRunning) {
            Toast.makeText(this, "El lector no pudo iniciar; vuelve a intentar", Toast.LENGTH_LONG).show()
        }
        Diag.add("startScan: inventario continuo ON (${reader.name})")
    }

    /** Inventario off SOLO si lo controla el SDK. */
    private fun stopScan() {
        if (!::reader.isInitialized) return
        if (usingSdkReader && inventoryRunning) {
            reader.stopInventory()
            inventoryRunning = false
            renderScanIndicator(false)
            Diag.add("stopScan: inventario OFF")
        }
    }

    /** Toque del botón SCAN. */
    private fun onScanButtonTap() {
        if (usingSdkReader) {
            // Lector SDK: el botón es interruptor ON/OFF del inventario continuo.
            if (inventoryRunning) stopScan() else startScan()
        } else {
            // Sin SDK la lectura la dispara el gatillo del equipo; el botón solo abre sesiones.
            if (currentSession == null) {
                showSessionDialog()
            } else {
                Toast.makeText(this, "Aprieta el gatillo del equipo: el indicador se enciende al leer", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Indicador de estado del botón SCAN. */
    private fun renderScanIndicator(scanning: Boolean) {
        // Both states are skipped while the locator is active, so the indicator can lag until a
        // later render.
        if (geiger.isActive()) return // con el localizador activo no se toca el indicador
        val s = binding.sectionCapture
        if (scanning) {
            s.txtScanLabel.text = "LEYENDO"
            s.btnScan.setBackgroundResource(R.drawable.bg_scan_active)
        } else {
            // Shows whether a tap will open the session dialog or a trigger reminder when no SDK
            // reader is active.
            s.txtScanLabel.text = if (currentSession == null) "SESIÓN" else "LISTO"
            s.btnScan.setBackgroundResource(R.drawable.bg_scan_idle)
        }
    }

    /**
     * Un barcode de producto (GTIN) NO es un EPC: se pasa a onScannedProduct
     * y nunca se encola como RFID.
     * @return true si el valor se desvió (el caller limpia el campo).
     */
    private fun rejectIfProductBarcode(epc: String): Boolean {
        if (!EpcFormat.looksLikeGtin(epc)) return false
        Diag.add("wedge: '$epc' es GTIN; se encola como codigo, no como EPC")
        onScannedProduct(epc)
        return true
    }

    private fun submitManual() {
        val epc = binding.sectionCapture.inputEpc.text.toString()
        if (epc.isNotBlank()) {
            // A GTIN is routed as a product code and never reaches the manual reader, but the
            // field is cleared on both paths.
            if (rejectIfProductBarcode(epc)) {
                binding.sectionCapture.inputEpc.setText("")
                return
            }
            manual.submit(epc)
            binding.sectionCapture.inputEpc.setText("")
        }
    }

    // ---- Sesiones de inventario ----

    private var captureCount = 0

    private fun renderSessionChip() {
        binding.sectionCapture.txtSessionName.text = if (currentSession == null) {
            "Sin sesión — toca para crear ▾"
        } else {
            "${currentSession!!.name} (${currentSession!!.type}) ▾"
        }
        renderScanIndicator(inventoryRunning)
        // With no active session, the free-capture counter is shown instead of a session count.
        binding.sectionCapture.txtTagCount.text = (currentSession?.readCount ?: captureCount).toString()
    }

    private fun showSessionDialog() {
        val sessions = sessionManager.list()
        val labels = sessions.map { "${it.name} (${it.readCount} lecturas, ${it.status})" }.toMutableList()
        labels.add(0, "➕ Nueva sesión de inventario")
        if (currentSession != null) {
            labels.add("⏸ Pausar sesión actual")
            labels.add("✅ Cerrar sesión actual")
        }

        AlertDialog.Builder(this)
            .setTitle("Sesiones de inventario")
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    which == 0 -> createNewSession()
                    // Label 0 is the new-session entry, and the sessions follow at 1..n. Pause and
                    // close are appended after them only while a session is active, so they are
                    // always the last two labels.
                    currentSession != null && which == labels.size - 2 -> pauseSession()
                    currentSession != null && which == labels.size - 1 -> closeSession()
                    else -> {
                        // Shifted by one because the new-session label was inserted at index 0.
                        val selected = sessions[which - 1]
                        when (selected.status) {
                            "open" -> {
                                currentSession = selected
                                // A session without its own location falls back to the stored
                                // default area.
                                currentArea = selected.locationId ?: prefs.location
                                Toast.makeText(this, "Sesión activa: ${selected.name}", Toast.LENGTH_SHORT).show()
                            }
                            "paused" -> {
                                sessionManager.resume(selected.id)
                                // Fetched again after resume so the current session carries the
                                // resumed state, not the snapshot taken when the dialog was built.
                                currentSession = sessionManager.get(selected.id)
                                currentArea = currentSession?.locationId ?: prefs.location
                                Toast.makeText(this, "Sesión reanudada: ${selected.name}", Toast.LENGTH_SHORT).show()
                            }
                            else -> Toast.makeText(this, "Sesión cerrada. Crea una nueva.", Toast.LENGTH_SHORT).show()
                        }
                        renderSessionChip()
                        renderAreaChip()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun createNewSession() {
        val ctx = this
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val nameInput = EditText(ctx).apply { hint = "Nombre (ej: Conteo Pasillo A)" }

        val typeSpinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item,
                listOf("total", "cíclico"))
        }

        // Dropdown de ubicaciones
        val locationNames = areaList.map { it.name }.takeIf { it.isNotEmpty() } ?: listOf(prefs.location)
        val areaSpinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, locationNames)
        }

        layout.addView(TextView(ctx).apply { text = "Área por defecto" })
        layout.addView(areaSpinner)
        layout.addView(nameInput)
        layout.addView(typeSpinner)

        AlertDialog.Builder(ctx)
            .setTitle("Nueva sesión")
            .setView(layout)
            .setPositiveButton("Crear") { _, _ ->
                val name = nameInput.text.toString().trim()
                // The dialog closes once the button is pressed, so a blank name drops the whole
                // form and it has to be reopened.
                if (name.isBlank()) {
                    Toast.makeText(this, "El nombre es requerido", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The selected spinner text is what gets stored as the session area and as
                // currentArea.
                val areaId = areaSpinner.selectedItem?.toString() ?: prefs.location
                currentSession = sessionManager.create(name, typeSpinner.selectedItem.toString(), null, areaId, prefs.operatorId, prefs.operatorProfile)
                currentArea = areaId
                // A new session restarts the free-capture counter so the old count doesn't show up
                // again if the session is later cleared.
                captureCount = 0
                renderSessionChip()
                renderAreaChip()
                Toast.makeText(this, "Sesión '$name' creada en '$areaId'. Escanea etiquetas.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun closeSession() {
        val s = currentSession ?: return
        sessionManager.close(s.id)
        Toast.makeText(this, "Sesión '${s.name}' cerrada (${s.uniqueCount} únicas, ${s.readCount} total)", Toast.LENGTH_LONG).show()
        // With no session, a tap on SCAN without an SDK reader opens the session dialog again.
        currentSession = null
        renderSessionChip()
    }

    private fun pauseSession() {
        val s = currentSession ?: return
        sessionManager.pause(s.id)
        Toast.makeText(this, "Sesión pausada: ${s.name}", Toast.LENGTH_SHORT).show()
        currentSession = null
        renderSessionChip()
    }

    // ---- Recepción ----

    private var receipts: List<ReceivingClient.ReceiptBrief> = emptyList()
    private val receiveLog = mutableListOf<String>()
    private lateinit var receiveLogAdapter: ArrayAdapter<String>

    /**
     * Returns null when nothing is selected (position -1) or when the spinner has more items than
     * receipts.
     */
    private fun getSelectedReceipt(): ReceivingClient.ReceiptBrief? =
        receipts.getOrNull(binding.sectionReceive.spinnerReceipts.selectedItemPosition)

    private fun setupReceive() {
        val s = binding.sectionReceive
        // The adapter is backed by receiveLog itself, so changes to that list show only after the
        // adapter is notified.
        receiveLogAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, receiveLog)
        s.listReceiveLog.adapter = receiveLogAdapter
        s.btnRefreshReceipts.setOnClickListener { loadReceipts() }
        s.btnAddReceiveLine.setOnClickListener { submitReceiveEpc() }
        wireScannerInput(s.inputReceiveEpc) { submitReceiveEpc() }
        s.btnValidatePo.setOnClickListener { showPoValidation() }
        s.btnCloseReceipt.setOnClickListener { confirmCloseReceipt() }
    }

}
