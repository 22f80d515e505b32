package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.net.AuthClient
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object

    internal lateinit var prefs: AppPrefs
    private lateinit var coordinator: BridgeCoordinator

    // Reader activo.
    private lateinit var reader: ReaderAdapter
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    private lateinit var chainwayHf: ChainwayHfReaderAdapter
    private lateinit var sunmi: SunmiReaderAdapter

    private lateinit var bridgeClient: BridgeClient
    internal lateinit var portalClient: PortalClient
    private lateinit var rentalClient: RentalClient

    /** true si el reader en uso es un adaptador SDK. */
    private var usingSdkReader = false

    private var barcodeReady = false

    private var inventoryRunning = false

    internal var captureCount = 0

    // Estado de salud para Diag.
    private var lastPending = 0

    // Mientras no es null, los escaneos van a este destino en lugar del flujo normal.
    private var scanRouteOverride: ((ScanEvent) -> Unit)? = null

    // -- Selección de proyecto de alquiler -------------------------------------

    /**
     * Lista los proyectos de rental para escoger cuál preparar o devolver.
     */
    private fun pickRentalProject() {
        Toast.makeText(this, "Buscando proyectos…", Toast.LENGTH_SHORT).show()
        // The project list is fetched off the main thread. Any failure becomes an empty list, so a
        // network error shows the same message as having no projects.
        Thread {
            val projects = runCatching { rentalClient.listScannable() }.getOrElse { emptyList() }
            // Dialogs and toasts must be built on the UI thread.
            runOnUiThread {
                if (projects.isEmpty()) {
                    Toast.makeText(this, "Sin proyectos para preparar o devolver", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val labels = projects.map { it.label() }.toTypedArray()
                AlertDialog.Builder(this)
                    .setTitle("Proyecto de alquiler")
                    .setItems(labels) { _, which ->
                        val p = projects[which]
                        // Only a mode of "return" is labelled as a return; every other mode is
                        // labelled as preparation.
                        val mode = rentalClient.modeFor(p.status)
                        coordinator.setRentalContext(p.id, p.reference, mode)
                        val verb = if (mode == "return") "Devolución" else "Preparación"
                        Toast.makeText(this, "$verb de ${p.reference} activada", Toast.LENGTH_LONG).show()
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        }.start()
    }

    // -- Diag ------------------------------------------------------------------

    private fun sendDiagnostics() {
        Toast.makeText(this, "Enviando diagnóstico…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.IO) {
            val versionName = appVersionName()

            val lines = buildList {
                add("=== ESTADO ===")
                add("app=$versionName device=${prefs.deviceId} reader=${prefs.readerId}")
                add("rfMode=${prefs.rfMode} usingSdkReader=$usingSdkReader continuo=${prefs.continuousScan}")
                add("readerActivo=${reader.name} hwStatus=${reader.hardwareStatus()}")
                add(UhfDemoA11yHub.healthLine())
                add(
                    "sdkUhf=${chainwayUhf.isAvailable()} sdkHf=${chainwayHf.isAvailable()} " +
                        "sunmi=${sunmi.isAvailable()} mfg=${Build.MANUFACTURER}",
                )
                add("inventoryRunning=$inventoryRunning captureCount=$captureCount pendientes=$lastPending")
                add("=== EVENTOS (Diag) ===")
                addAll(Diag.snapshot())
                add("=== LOGCAT ===")
                addAll(Diag.readOwnLogcat())
            }
            // Lines are redacted before upload, and the line count in the toast is the count after
            // redaction.
            val redacted = Diag.redactForUpload(lines)

            val result = bridgeClient.sendDiag(
                prefs.deviceId,
                "diag manual",
                redacted,
            )
            // The upload ran on IO, so the toast goes back to the main thread.
            withContext(Dispatchers.Main) {
                val msg = if (result.ok) {
                    "Diagnóstico enviado (${redacted.size} líneas)"
                } else {
                    "No se pudo enviar el diagnóstico"
                }
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Any failure, or a null versionName, reports "?" so diagnostics still send.
     */
    private fun appVersionName(): String =
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (e: Throwable) {
            "?"
        }

    /**
     * Background work stops before the session is cleared. finish() then removes this screen, so
     * back does not return to it after logout.
     */
    internal fun logout() {
        BridgeService.stop(this)
        coordinator.stop()
        prefs.clearSession()
        startActivity(
            Intent(this, LoginActivity::class.java)
        )
        finish()
    }

    private fun validateSessionInBackground() {
        // With no session there is nothing to validate.
        if (!prefs.isLoggedIn) return
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AuthClient { prefs.apiKey }.meResult(prefs.sessionToken)
            withContext(Dispatchers.Main) {
                // Only an explicit Unauthorized logs out. Any other result leaves the session as
                // it is.
                if (result is AuthClient.MeResult.Unauthorized) {
                    logout()
                }
            }
        }
    }

    // -- Diálogo GS1 (alta rápida / resolución de código de barra) -------------

    private fun showGs1Dialog() {
        val input = EditText(this).apply {
            hint = "Código de barras (GTIN/EAN)"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(input)
        }
        val scannerNote = if (barcodeReady) {
            "Aprieta el gatillo para escanear, o escribe el código"
        } else {
            "Escanea o escribe el código de barras del producto"
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Alta rápida GS1")
            .setMessage(scannerNote)
            .setView(container)
            .setPositiveButton("Consultar") { _, _ ->
                val code = input.text.toString().trim()
                // A blank or whitespace-only entry is ignored, but the button still closes the
                // dialog.
                if (code.isNotBlank()) {
                    gs1Lookup(code)
                }
            }
            .setNegativeButton("Cancelar", null)
            .create()
        // While the dialog is open, scans go here instead of the normal flow. The scanned value
        // fills the field, closes the dialog and is looked up once, so the lookup never runs twice
        // for one scan.
        scanRouteOverride = { event ->
            input.setText(event.value)
            dialog.dismiss()
            gs1Lookup(event.value)
        }
        // Every way of closing the dialog clears the override, whether by button, scan, back or
        // submit. Without this, later scans would keep going to a dismissed dialog.
        dialog.setOnDismissListener { scanRouteOverride = null }
        // Submitting from the field works like the positive button, except that a blank entry
        // leaves the dialog open.
        wireScannerInput(input) {
            val code = input.text.toString().trim()
            if (code.isNotBlank()) {
                dialog.dismiss()
                gs1Lookup(code)
            }
        }
        dialog.show()
    }

    internal fun gs1Lookup(barcode: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = portalClient.gs1Lookup(barcode)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "GS1 $barcode: $result", Toast.LENGTH_LONG).show()
            }
        }
    }
}
