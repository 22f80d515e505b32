package com.calralor.rfidbridge

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.net.VerifyClient
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.NfcReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import com.calralor.rfidbridge.sync.SyncWorker
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {

    // ── ViewBinding (single binding, sections toggled by visibility) ─
    private lateinit var binding: ActivityMainBinding

    private val geiger = GeigerLocator(3)

    private lateinit var prefs: AppPrefs

    /** Destinos top-level de la barra inferior: Inicio / Capturar / Recibir / Verificar / Buscar. */
    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    private lateinit var coordinator: BridgeCoordinator

    private var verifyTone: ToneGenerator? = null

    // ── Lectores de hardware (la lógica vive en paquetes reader/) ──────
    private lateinit var reader: ReaderAdapter
    private lateinit var barcode: BarcodeAdapter
    /** UHF directo Chainway. */
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    /** HF por NFC de Android. */
    private var nfc: NfcReaderAdapter? = null
    /** HF directo Chainway. */
    private lateinit var chainwayHf: ChainwayHfReaderAdapter
    /** UHF por DeviceAPI serie. */
    private lateinit var deviceApiSerial: DeviceApiSerialReaderAdapter
    /** UHF en Sunmi. */
    private lateinit var sunmi: SunmiReaderAdapter
    /** UHF por a11y-scrape de la app demo. */
    private lateinit var uhfDemoA11y: UhfDemoA11yReaderAdapter
    /** Lector manual. */
    private lateinit var manual: ManualReaderAdapter
    private var barcodeReady = false

    /** Hilo único para la selección de hardware, fuera del main thread. */
    private val halSelect = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hal-select").apply { isDaemon = true } }

    /** Generación de selección: se incrementa para invalidar selecciones en curso. */
    private val selectGeneration = AtomicInteger(0)

    private lateinit var syncWorker: SyncWorker

    private var currentArea: String? = null
    /** Sesión de inventario activa de la pestaña Captura — null = sin sesión. */
    private var currentSession: InventorySession? = null
    private var captureCount = 0

    private var currentSection = Section.HOME
    private var lastPending = 0

    /** Datos cargados del backend para el picker de Recibir. */
    private var receipts: List<ReceivingClient.ReceiptBrief> = emptyList()
    /** Documentos cargados para el picker de Verificar. */
    private var verifyDocs: List<VerifyClient.DocBrief> = emptyList()

    // ── Ciclo de vida ──────────────────────────────────────────────────

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("seccion_visible", currentSection.name)
        // currentArea may be null, and is stored as null.
        outState.putString("capture_area", currentArea)
    }

    override fun onResume() {
        super.onResume()
        // onPause disconnects the barcode reader and clears barcodeReady, so each return to
        // foreground sets it up again.
        if (!barcodeReady) setupBarcode()
        renderHomeInfo()
        updateBattery()
        // Re-armar el NFC al volver a foreground.
        nfc?.startInventory { read -> onNfcRead(read) }
        // Alerts reload on every return while Home is visible.
        if (currentSection == Section.HOME) loadAlerts()
        if (currentSection == Section.CAPTURE) {
            // The scan restarts on resume only in Capture with continuous scan on. onPause stopped
            // it.
            if (prefs.continuousScan) startScan()
        }
    }

    override fun onPause() {
        super.onPause()
        prefs.captureArea = currentArea
        // With no active session, an empty string is stored rather than null.
        prefs.captureSessionId = currentSession?.id ?: ""   // sesión activa (default vacío si no hay)
        // Apagar el HF y el lector de códigos mientras no hay UI.
        nfc?.stopInventory()
        // The isInitialized check covers a pause that happens before setupBarcode() has ever run.
        if (::barcode.isInitialized && barcodeReady) {
            barcode.stopScan(); barcode.disconnect(); barcodeReady = false
        }
        // El a11y-scrape no se para al salir de la app.
        if (::reader.isInitialized && reader is UhfDemoA11yReaderAdapter) {
            // Returning here skips only stopScan(). The area, the session id, and the NFC and
            // barcode shutdown above still happen first, so keep them ahead of this check.
            Diag.add("onPause: a11y — scrape sigue activo (no stopScan)")
            return
        }
        stopScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Invalida cualquier selección pendiente y cierra el executor.
        selectGeneration.incrementAndGet()
        // The generation is bumped before shutdown(). shutdown() still runs tasks already queued,
        // so those tasks must see the new value.
        halSelect.shutdown()
        geiger.stop()
        if (::chainwayUhf.isInitialized) chainwayUhf.release()
        if (::chainwayHf.isInitialized) chainwayHf.release()
        if (::deviceApiSerial.isInitialized) deviceApiSerial.release()
        if (::sunmi.isInitialized) sunmi.release()
        if (::uhfDemoA11y.isInitialized) uhfDemoA11y.disconnect()
        if (::manual.isInitialized) manual.disconnect()
        if (::barcode.isInitialized && barcodeReady) barcode.disconnect()
        // Clearing the callback drops the coordinator's reference to this Activity.
        coordinator.onStatus = null   // evitar leak con la Activity capturada
        // syncWorker may not have been created yet, so it is checked before stopping.
        if (::syncWorker.isInitialized) syncWorker.stop()
        // The tone is set to null after release so it is not used again.
        verifyTone?.release(); verifyTone = null
    }

    // ── Permisos ───────────────────────────────────────────────────────

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4201,
            )
        }
    }

    // ── Navegación ─────────────────────────────────────────────────────

    /** Enganche de la bottom nav con las secciones. */
    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            val section = when (item.itemId) {
                R.id.nav_capture -> Section.CAPTURE
                R.id.nav_receive -> Section.RECEIVE
                R.id.nav_verify -> Section.VERIFY
                R.id.nav_search -> Section.SEARCH
                else -> Section.HOME
            }
            renderSection(section); true
        }
    }

    /** Muestra la sección elegida; el resto se oculta. */
    private fun renderSection(section: Section) {
        currentSection = section
        val inf = binding
        inf.sectionHome.root.visibility = if (section == Section.HOME) View.VISIBLE else View.GONE
        inf.sectionCapture.root.visibility = if (section == Section.CAPTURE) View.VISIBLE else View.GONE
        inf.sectionReceive.root.visibility = if (section == Section.RECEIVE) View.VISIBLE else View.GONE
        inf.sectionVerify.root.visibility = if (section == Section.VERIFY) View.VISIBLE else View.GONE
        inf.sectionSearch.root.visibility = if (section == Section.SEARCH) View.VISIBLE else View.GONE
        // Scanning stays on only in Capture and Verify. Every other section stops it on entry.
        if (section != Section.CAPTURE && section != Section.VERIFY) stopScan()
        when (section) {
            Section.HOME -> { renderHomeInfo(); loadAlerts() }
            Section.CAPTURE -> {
                binding.sectionCapture.inputEpc.requestFocus()
                if (prefs.continuousScan) startScan()
            }
            Section.RECEIVE -> {
                // Cargar las recepciones sólo si aún no hay ninguna.
                if (receipts.isEmpty()) loadReceipts()
                binding.sectionReceive.inputReceiveEpc.requestFocus()
            }
            Section.VERIFY -> {
                if (verifyDocs.isEmpty()) loadVerifyDocs()
                binding.sectionVerify.inputVerifyEpc.requestFocus()
            }
            else -> Unit
        }
    }

    /** Fuerza a que sea visible [section] (vía la barra, así también actualiza el tab seleccionado). */
    private fun showSection(section: Section) {
        val menuId = when (section) {
            Section.HOME -> R.id.nav_home
            Section.CAPTURE -> R.id.nav_capture
            Section.RECEIVE -> R.id.nav_receive
            Section.VERIFY -> R.id.nav_verify
            Section.SEARCH -> R.id.nav_search
        }
        // If the selected item is set to the item already selected, the listener does not fire, so
        // this case renders directly.
        if (binding.bottomNav.selectedItemId == menuId) {
            // Ya está seleccionado: el listener no se re-dispara, así que renderizar a mano.
            renderSection(section)
        } else {
            binding.bottomNav.selectedItemId = menuId   // re-dispara setOnItemSelectedListener → renderSection
        }
    }

    /**
     * Refleja el estado de la sincronización en la pestaña Capture:
     * contadores pendientes/enviadas, conteo de lecturas y la línea de estado.
     */
    private fun renderStatus(st: BridgeCoordinator.Status) {
        lastPending = st.pending
        binding.sectionCapture.txtSyncCounters.text = "${st.pending} pdtes · ${st.sentTotal} enviadas"
        // Without a session, the count shown is captureCount.
        binding.sectionCapture.txtTagCount.text = (currentSession?.readCount ?: captureCount).toString()
        renderSyncStrip(st.lastMessage)
    }

    /**
     * Línea de estado de sync con la prioridad más severa que aplique:
     * error de almacenamiento, rechazos, aplicaciones pendientes, sin entrega,
     * sincronizando, pendientes, error del último mensaje y, por último, al día.
     */
    private fun renderSyncStrip(message: String) {
        val st = coordinator.currentStatus()
        val pending = st.pending
        // Branch order sets the priority. A message containing "error" shows only when nothing is
        // pending. When pending > 0 the strip reports the pending count instead.
        val (text, colorRes) = when {
            st.storageError != null -> st.storageError to R.color.error
            st.rejected > 0 -> "${st.rejected} lecturas requieren revisión" to R.color.error
            st.pendingApplications > 0 ->
                "${st.pendingApplications} proyectos pendientes de aplicar" to R.color.warning
            // connected is compared to false and true explicitly because null means delivery was
            // never checked. Null falls through to the final branch.
            st.connected == false -> "$pending pendientes · sin entrega al servidor" to R.color.warning
            message.contains("Enviando", true) || message.contains("Sincron", true) ->
                "Sincronizando…" to R.color.info
            pending > 0 -> "$pending lecturas pendientes de sync" to R.color.warning
            message.contains("error", true) || message.contains("Sin enviar", true) ||
                message.contains("Falta", true) ->
                message.take(64) to R.color.error
            st.connected == true -> "Cola al día" to R.color.success
            else -> "Entrega sin comprobar" to R.color.info
        }
        binding.txtSyncState.text = text
        binding.statusDot.setColorFilter(ContextCompat.getColor(this, colorRes))
    }

    /** Nivel de batería: BatteryManager primero, si no el broadcast fijo de batería. */
    private fun updateBattery() {
        val level = runCatching {
            val manager = getSystemService(BATTERY_SERVICE) as? BatteryManager
            // Values outside 0..100 are treated as unavailable, and the sticky battery broadcast
            // is used instead.
            val p = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything. If the extra is missing, -1 comes back.
            p ?: registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        }.getOrNull()
        // Any exception in the block above leaves level null, which shows "—", as do negative
        // values.
        binding.txtBattery.text = if (level != null && level >= 0) "🔋 $level%" else "🔋 —"
    }

}
