/*
 * Lets a user find a product by typed or scanned text, link an RFID tag's EPC to it on the server,
 * and print a label for it over Bluetooth. Template loading, search, association and printing each
 * run their server or Bluetooth call on Dispatchers.IO inside lifecycleScope, then switch to
 * Dispatchers.Main to update views and state. Search clears the selected item and last associated
 * EPC, which print and associate then read. A searchGeneration counter ties each async reply to
 * the search current when it started, so late replies are dropped. The barcode reader connects in
 * onResume and is released in onPause, while the printer connection lasts until onDestroy.
 */
package com.calralor.rfidbridge

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityPrintBinding
import com.calralor.rfidbridge.print.PrintClient
import com.calralor.rfidbridge.print.PrintManager
import com.calralor.rfidbridge.print.PrinterPicker
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.pickBarcodeAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPrintBinding
    private lateinit var prefs: AppPrefs
    /**
     * Created with the activity and holds the Bluetooth printer connection used by connectPrinter,
     * showPrinterPicker, doPrint and onDestroy.
     */
    private val printManager = PrintManager()
    private lateinit var printClient: PrintClient

    /** Generación de búsqueda: descarta respuestas viejas que llegan tarde. */
    private var searchGeneration = 0

    /**
     * Set only by selectItem and cleared at the start of every non-blank search; print and
     * associate need it.
     */
    private var selectedItem: PrintClient.Item? = null
    /**
     * EPC last associated with the current selection; doPrint falls back to it when the EPC field
     * is empty.
     */
    private var associatedEpc: String? = null
    private var templates: List<PrintClient.TemplateBrief> = emptyList()
    /**
     * Filled from the spinner; while it is null doPrint returns without doing anything.
     */
    private var selectedTemplateId: String? = null

    // Lector de códigos de barras.
    private var barcode: BarcodeAdapter? = null
    /**
     * True only for the adapter class checked in setupBarcode; then releasing the trigger key
     * stops the scan in onKeyUp.
     */
    private var barcodeDrivesTrigger = false
    /**
     * Gates trigger handling and cleanup; while false, each onResume calls setupBarcode again.
     */
    private var barcodeReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPrefs(this)
        // The client gets lambdas rather than values, so each call can read whatever the prefs
        // hold at that moment.
        printClient = PrintClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken })

        // Asked up front; connectPrinter checks again and asks again if it is still missing.
        checkBluetoothPermission()

        binding.btnSearch.setOnClickListener { doSearch() }
        binding.btnConnect.setOnClickListener { connectPrinter() }
        binding.btnPrint.setOnClickListener { doPrint() }
        binding.btnAssociate.setOnClickListener { doAssociate() }
        wireScannerInput(binding.inputSearch) { doSearch() } // escaneo de código de barras

        // Templates load in the background right away; until one is selected, printing does
        // nothing.
        loadTemplates()
    }

    // ── Escaneo de código de barras (reader) ──────────────────────────────────

    private fun setupBarcode() {
        val adapter = pickBarcodeAdapter(this)
        barcode = adapter
        // Because of the short-circuit &&, connect is called only when isAvailable is true;
        // otherwise barcodeReady stays false and no listener is set.
        barcodeReady = adapter.isAvailable() && adapter.connect(this)
        if (barcodeReady) {
            // Events are posted with runOnUiThread so onScan can touch views whichever thread the
            // adapter calls back on.
            adapter.setListener { evento -> runOnUiThread { onScan(evento) } }
            // El código escaneado se busca como texto (SKU o nombre).
            binding.inputSearch.hint = "Escanea el código o escribe SKU/nombre"
        }
        // Set even when the connection failed, but it is only ever read together with
        // barcodeReady.
        barcodeDrivesTrigger = adapter is com.calralor.rfidbridge.reader.ChainwayBarcodeAdapter
    }

    private fun onScan(evento: ScanEvent) {
        val codigo = evento.clean
        if (codigo.isBlank()) return
        // Setting the text also runs the TextWatcher from wireScannerInput, which submits again
        // only if the text holds a line break.
        binding.inputSearch.setText(codigo)
        doSearch() // el código escaneado se busca como texto
    }

    /**
     * Hace funcionar a los lectores en el campo de búsqueda:
     *  - El Enter (acción del teclado o tecla física) dispara la búsqueda.
     *  - Un TextWatcher captura el '\n' o '\r' que algunos lectores insertan al final,
     *    quita el salto de línea y dispara la búsqueda.
     */
    private fun wireScannerInput(input: android.widget.EditText, submit: () -> Unit) {
        // Acción del teclado (Enter)
        input.setOnEditorActionListener { _, _, _ ->
            submit()
            // Returning true consumes every editor action, whatever its action id, so each one
            // triggers a search.
            true
        }
        input.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_ENTER &&
                event.action == android.view.KeyEvent.ACTION_DOWN
            ) {
                submit()
                // Only ACTION_DOWN submits; the matching key-up falls through as unhandled, so one
                // press searches once.
                true
            } else {
                false
            }
        }
        // Detectar el salto de línea que insertan algunos lectores.
        input.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val texto = s?.toString() ?: return
                if (texto.contains('\n') || texto.contains('\r')) {
                    val limpio = texto.replace("\n", "").replace("\r", "").trim()
                    // setText runs afterTextChanged again, but the cleaned text has no line break,
                    // so the second pass stops; for example "ABC123\n" becomes "ABC123" and submit
                    // runs once.
                    input.setText(limpio)
                    // A line break alone, such as a lone "\r", only clears the field.
                    if (limpio.isNotEmpty()) submit()
                }
            }
        })
    }

    /** Conecta el lector de códigos al volver a la pantalla. */
    override fun onResume() {
        super.onResume()
        // Also performs the first setup, since barcodeReady starts false; onPause resets it so
        // each return to the screen reconnects.
        if (!barcodeReady) setupBarcode()
    }

    override fun onPause() {
        super.onPause()
        // Stops and disconnects only a connected reader, then clears the flag so the next onResume
        // builds a new adapter.
        barcode?.let {
            if (barcodeReady) {
                it.stopScan()
                it.disconnect()
                barcodeReady = false
            }
        }
    }

    // ── Gatillo del dispositivo (escaneo físico al mantener presionado) ───────
    private val TRIGGER_KEYS = intArrayOf(
        139, 280, 293, 311, 312, 313,
        522, 523, 1015
    )

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // repeatCount == 0 starts one scan per press and ignores auto-repeat while the key is
        // held; if startScan is not true the key goes to the default handling.
        if (barcodeReady && keyCode in TRIGGER_KEYS && event != null && event.repeatCount == 0) {
            if (barcode?.startScan() == true) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Release is consumed only for the adapter that drives the trigger; with other adapters
        // the key-up goes to the default handling.
        if (barcodeReady && barcodeDrivesTrigger && keyCode in TRIGGER_KEYS) {
            barcode?.stopScan() // suelta el gatillo al soltar la tecla
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun checkBluetoothPermission() {
        // Below Android S there is no runtime request here, since BLUETOOTH_CONNECT exists as a
        // runtime permission from S on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                    REQ_BLUETOOTH)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as when the request is interrupted, is treated the same as
        // a denial.
        if (requestCode == REQ_BLUETOOTH && (grantResults.isEmpty() ||
            grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "Se necesita permiso Bluetooth para imprimir", Toast.LENGTH_LONG).show()
        }
    }

    // ── Templates ─────────────────────────────────────────────────────────────

    private fun loadTemplates() {
        lifecycleScope.launch(Dispatchers.IO) {
            // An empty list leaves the spinner empty and selectedTemplateId null, so printing
            // stays disabled in effect.
            val list = printClient.listTemplates()
            withContext(Dispatchers.Main) {
                // Stored before the listener is attached so spinner positions index this same
                // list; a label reads like "X (T, 50x25)" for name X, printer_type T and a 50 by
                // 25 mm size.
                templates = list
                val names = list.map { "${it.name} (${it.printer_type}, ${it.width_mm}x${it.height_mm})" }
                val adapter = ArrayAdapter(this@PrintActivity, android.R.layout.simple_spinner_item, names)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding.spinnerTemplate.adapter = adapter
                binding.spinnerTemplate.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        // getOrNull turns a position outside the list into a null id instead of an
                        // exception.
                        selectedTemplateId = templates.getOrNull(pos)?.id
                    }
                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
    }

    // ── Búsqueda ──────────────────────────────────────────────────────────────

    private fun doSearch() {
        val q = binding.inputSearch.text.toString().trim()
        // A blank query returns before bumping the generation, so the current selection and any
        // pending replies are untouched.
        if (q.isBlank()) return

        // Invalida cualquier búsqueda/asociación en curso y limpia el estado
        // para que no se pueda asociar un EPC al item equivocado.
        val generation = ++searchGeneration
        selectedItem = null
        associatedEpc = null
        binding.cardSelected.visibility = View.GONE
        binding.btnPrint.isEnabled = false
        binding.btnAssociate.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            val results = printClient.searchItems(q)
            withContext(Dispatchers.Main) {
                if (generation != searchGeneration) return@withContext // búsqueda obsoleta
                if (results.isEmpty()) {
                    Toast.makeText(this@PrintActivity, "Sin resultados", Toast.LENGTH_SHORT).show()
                    binding.cardSelected.visibility = View.GONE
                } else {
                    // Only the first result is selected; the rest are ignored.
                    selectItem(results.first())
                }
            }
        }
    }

    private fun selectItem(item: PrintClient.Item) {
        selectedItem = item
        binding.btnPrint.isEnabled = true
        binding.btnAssociate.isEnabled = true
        binding.txtSelectedSku.text = item.sku
        binding.txtSelectedName.text = item.name
        binding.cardSelected.visibility = View.VISIBLE
    }

    // ── Impresora ─────────────────────────────────────────────────────────────

    private fun connectPrinter() {
        // Without the permission it asks and returns; the user must press Connect again after
        // granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            checkBluetoothPermission()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val paired = printManager.listPairedDevices()
            // The saved MAC is compared case-insensitively; no match or a failed connection both
            // leave connected false, which opens the picker.
            val saved = paired.firstOrNull { it.address.equals(prefs.printerMac, ignoreCase = true) }
            val connected = saved?.let { printManager.connectToDevice(it) } ?: false
            withContext(Dispatchers.Main) {
                if (connected) {
                    showPrinterConnected()
                } else {
                    // Sin impresora guardada (o no conecta): dejar que el usuario elija.
                    showPrinterPicker(paired)
                }
            }
        }
    }

    private fun showPrinterConnected() {
        // A null device name shows the generic "conectada" text.
        val name = printManager.connectedDeviceName()
        binding.txtPrinterStatus.text = "Impresora: ${name ?: "conectada"}"
        binding.txtPrinterStatus.setTextColor(ContextCompat.getColor(this, R.color.success))
        Toast.makeText(this, "Impresora conectada", Toast.LENGTH_SHORT).show()
    }

    /** Muestra las impresoras emparejadas para que el usuario elija. */
    private fun showPrinterPicker(devices: List<BluetoothDevice>) {
        if (devices.isEmpty()) {
            binding.txtPrinterStatus.text = "Impresora: ninguna emparejada"
            binding.txtPrinterStatus.setTextColor(ContextCompat.getColor(this, R.color.error))
            Toast.makeText(this, "Empareja la impresora en Ajustes → Bluetooth y vuelve a elegirla",
                Toast.LENGTH_LONG).show()
            return
        }
        // Primero las que parecen impresoras.
        val ordered = devices.sortedByDescending { PrinterPicker.looksLikePrinter(try { it.name } catch (e: SecurityException) { null }) }
        // Labels are built from the same ordered list, so the dialog index which picks both the
        // device and its label.
        val labels = ordered.map { d ->
            val nm = try { d.name } catch (e: SecurityException) { null }
            "${if (nm.isNullOrBlank()) d.address else nm}"
        }
        AlertDialog.Builder(this)
            .setTitle("Elige la impresora")
            .setItems(labels.toTypedArray()) { _, which ->
                val chosen = ordered[which]
                lifecycleScope.launch(Dispatchers.IO) {
                    val ok = printManager.connectToDevice(chosen)
                    withContext(Dispatchers.Main) {
                        if (ok) {
                            // The MAC is saved only after a successful connection, so the next
                            // connectPrinter tries this device first.
                            prefs.printerMac = chosen.address
                            showPrinterConnected()
                        } else {
                            binding.txtPrinterStatus.text = "Impresora: error de conexión"
                            binding.txtPrinterStatus.setTextColor(ContextCompat.getColor(this@PrintActivity, R.color.error))
                            Toast.makeText(this@PrintActivity, "No se pudo conectar con ${labels[which]}",
                                Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ── Asociación EPC → item ─────────────────────────────────────────────────

    private fun doAssociate() {
        // Captured before validation and compared after the server reply, so a search started
        // meanwhile suppresses the result handling.
        val generation = searchGeneration // congelar el contexto de búsqueda actual
        val item = selectedItem ?: run {
            Toast.makeText(this, "Primero busca y selecciona un producto", Toast.LENGTH_SHORT).show()
            return
        }
        // Uppercased so the EPC is sent in one case whatever was typed or scanned.
        val epc = binding.inputEpc.text.toString().trim().uppercase()
        if (epc.isBlank()) {
            Toast.makeText(this, "Escanea o escribe el EPC de la etiqueta", Toast.LENGTH_SHORT).show()
            binding.inputEpc.requestFocus()
            return
        }
        // El EPC no debe ser un código de barras: mostrar un mensaje claro
        // en vez de registrar el código de barras como si fuera un EPC.
        if (EpcFormat.looksLikeGtin(epc)) {
            // A GTIN-looking value is rejected and the field cleared, so it is never sent as an
            // EPC.
            Toast.makeText(this,
                "Eso es un código de producto (código de barras), no una etiqueta RFID. Usa el gatillo RFID para leer la etiqueta.",
                Toast.LENGTH_LONG).show()
            binding.inputEpc.setText("")
            binding.inputEpc.requestFocus()
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // The generation check below only skips the UI handling; this request has already been
            // sent by then.
            val r = printClient.associateTag(epc, item.id)
            withContext(Dispatchers.Main) {
                if (generation != searchGeneration) return@withContext // búsqueda cambió: no asociar al item viejo
                when {
                    r.ok -> {
                        Toast.makeText(this@PrintActivity, "EPC asociado a ${item.sku} ✓", Toast.LENGTH_LONG).show()
                        binding.txtLog.text = "Última asociación:\nSKU: ${item.sku}\nEPC: $epc"
                        // The id check keeps associatedEpc tied to the item the tag was linked
                        // with.
                        if (selectedItem?.id == item.id) associatedEpc = epc
                        // Limpiar el EPC y dejar el foco en el campo.
                        binding.inputEpc.setText("")
                        binding.inputEpc.requestFocus()
                    }
                    // duplicated is looked at only when ok is false; any other failure shows the
                    // server's error text.
                    r.duplicated -> Toast.makeText(this@PrintActivity, "Ese EPC ya está registrado (revisa en el portal)", Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(this@PrintActivity, r.error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── Imprimir ──────────────────────────────────────────────────────────────

    private fun doPrint() {
        // With no selected item or no template it returns without a message.
        val item = selectedItem ?: return
        val templateId = selectedTemplateId ?: return
        // Text in the field wins, then the last associated EPC, else an empty string is sent to
        // the server.
        val epc = binding.inputEpc.text.toString().trim().ifBlank { associatedEpc ?: "" }

        // Checked on the main thread before any server call, so no payload is fetched while
        // disconnected.
        if (!printManager.isConnected) {
            Toast.makeText(this, "Conecta la impresora primero", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // Pide al server el comando de impresión ya lleno con los datos del producto
            val payload = printClient.fetchPrintPayload(templateId, item, epc)
            // Takes the first non-null of zpl, tspl and epl in that order; a null payload or all
            // three null ends in the error toast.
            val script = payload?.let { it.zpl ?: it.tspl ?: it.epl }
            if (script == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PrintActivity, "Error al obtener la plantilla", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            val ok = printManager.sendScript(script)
            // Avisar al server el resultado
            payload?.print_job_id?.let {
                printClient.reportPrintJob(it, ok, if (ok) null else "fallo Bluetooth")
            }
            withContext(Dispatchers.Main) {
                if (ok) {
                    Toast.makeText(this@PrintActivity, "Etiqueta enviada a imprimir", Toast.LENGTH_SHORT).show()
                    // payload cannot be null here because script was derived from it.
                    binding.txtLog.text = "Última impresión:\nSKU: ${item.sku}\nEPC: $epc\nTemplate: ${payload?.template_name ?: ""}"
                } else {
                    Toast.makeText(this@PrintActivity, "Error al enviar a impresora", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The printer stays connected for the activity's whole lifetime; the reader is usually
        // already released by onPause, leaving barcodeReady false.
        printManager.disconnect()
        barcode?.let { if (barcodeReady) it.disconnect() }
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to recognise the Bluetooth request.
         */
        const val REQ_BLUETOOTH = 101
    }
}
