/*
 * Runs the app's main screen, which switches among home, capture, receive, verify and search
 * panels, picks one reader on a background thread and routes each tag or barcode read to whichever
 * panel is visible. Reads come from reader callbacks, the optical scanner listener, NFC and typed
 * or wedge input, pass through onRead, onScan, onNfcRead or onVerifyEpc on the UI thread, and are
 * then queued through the application's coordinator, posted through the receiving or verification
 * clients, or used as a search query. Most shared state, such as currentSection, inventoryRunning,
 * the verify sets and verifyGeneration, is changed on the UI thread, while selectGeneration is
 * atomic because the probe thread also reads it. onCreate must build the reader adapters before
 * selectReader hands them to the probe thread, and the HTTP clients before the setup methods that
 * start loading data.
 */
package com.calralor.rfidbridge

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.AuthClient
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.net.VerifyClient
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.ChainwayBarcodeAdapter
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.NfcReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.TagRead
import com.calralor.rfidbridge.reader.UhfDemoA11yHub
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import com.calralor.rfidbridge.reader.pickBarcodeAdapter
import com.calralor.rfidbridge.sync.OfflineQueueDb
import com.calralor.rfidbridge.sync.SyncWorker
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main screen activity. It holds the shared state for the scanning, receiving,
 * verification and search sections, creates the background HAL selection
 * executor and the lazily built offline queue database.
 *
 * Main screen: wires the readers, HTTP clients and sync worker, and restores the chosen area and
 * visible section after recreation.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The two KEY_ strings name the Bundle entries written in onSaveInstanceState and read back in
     * onCreate; REQ_POST_NOTIFICATIONS is the request code passed to requestPermissions.
     */
    companion object {
        private const val REQ_POST_NOTIFICATIONS = 4201
        private const val KEY_CAPTURE_AREA = "capture_area"
        private const val KEY_SECCION_VISIBLE = "seccion_visible"
        private const val TAG = "MainActivity"
    }

    /**
     * One value per panel. renderSection shows the matching panel, and the value's name is what
     * gets saved across recreation, so renaming a value makes valueOf fail on an old bundle and
     * the screen stays on HOME.
     */
    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    /**
     * Internal members of this class can be reached by the package's helper classes that are
     * handed this activity, such as the *Task objects built below.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var prefs: AppPrefs
    internal lateinit var portalClient: PortalClient

    private lateinit var sessionManager: InventorySessionManager
    /**
     * Taken from the application object in onCreate and used here only to upload diagnostics.
     */
    private lateinit var bridgeClient: BridgeClient
    private lateinit var rentalClient: RentalClient
    /**
     * Built in onCreate with lambda providers, so it always asks prefs for the current URL, key
     * and token.
     */
    internal lateinit var receivingClient: ReceivingClient
    private lateinit var verifyClient: VerifyClient
    private var queue: ReadQueue? = null
    /**
     * Shared with the application. Its onStatus callback is set in onCreate and set to null in
     * onDestroy, so the coordinator no longer holds this activity once it is gone.
     */
    private lateinit var coordinator: BridgeCoordinator

    /** Lector HF del SDK Chainway. */
    private lateinit var chainwayHf: ChainwayHfReaderAdapter
    /**
     * Optical scanner adapter, built by setupBarcode from onResume, so it is uninitialized until
     * the first resume; each use checks barcodeReady or isInitialized first.
     */
    private lateinit var barcode: BarcodeAdapter
    /** Captura manual (teclado/escáner). */
    private lateinit var manual: ManualReaderAdapter
    /** Lector por NFC; null si el equipo no lo trae. */
    private var nfc: NfcReaderAdapter? = null
    /**
     * Started at the end of onCreate and stopped in onDestroy behind an isInitialized check.
     */
    private lateinit var syncWorker: SyncWorker
    /**
     * Every reader adapter's proximityListener forwards here. While it is active,
     * renderScanIndicator leaves the scan button alone, so renderLocateState controls the label.
     */
    private val geiger = GeigerLocator()

    // Reader activo.
    private lateinit var reader: ReaderAdapter
    /** true si el reader en uso es un adaptador SDK. */
    private var usingSdkReader = false
    /**
     * True only when the picked optical adapter is a ChainwayBarcodeAdapter; in that case onKeyUp
     * stops the optical scan on trigger release in Search or while a scan route override is set.
     */
    private var barcodeDrivesTrigger = false
    /**
     * Set only when the adapter reported available and then connected. onPause clears it after
     * disconnecting, so the next onResume calls setupBarcode again and builds a fresh adapter.
     */
    private var barcodeReady = false
    /** Sesión abierta que se reanudó; null si no hay. */
    internal var currentSession: InventorySession? = null
    /**
     * Local mirror of whether the active reader is inventorying. startScan takes it from
     * reader.inventoryStarted, and the status listeners reset it to false on errors so the SCAN
     * toggle does not stay ON after a radio failure.
     */
    private var inventoryRunning = false
    // Estado de salud para Diag.
    private var lastPending = 0

    /**
     * Written only by renderSection. The read routers and the key handlers branch on it, and
     * onSaveInstanceState saves its name.
     */
    private var currentSection = Section.HOME

    /** Áreas (locations) disponibles en el portal. */
    internal var areaList: List<PortalClient.LocationBrief> = emptyList()
    /** Área seleccionada para capturar. */
    private var currentArea = ""

    /** Lector UHF del SDK Chainway. */
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    /** Lector UHF por Accessibility. */
    private lateinit var uhfDemoA11y: UhfDemoA11yReaderAdapter
    /** Lector de Sunmi. */
    private lateinit var sunmi: SunmiReaderAdapter
    /** Lector por puerto serial vía Device-API. */
    private lateinit var deviceApiSerial: DeviceApiSerialReaderAdapter
    private var a11yHintShown = false
    // Hilo único (daemon) para elegir el lector fuera del hilo principal.
    private val halSelect = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hal-select").apply { isDaemon = true }
    }
    /**
     * True from the moment selectReader queues a probe until the matching UI-thread callback
     * applies it; reselectAfterFailure starts nothing while it is set. A superseded probe returns
     * without clearing it, and the newer selection clears it when it is applied.
     */
    @Volatile private var halSelecting = false
    /**
     * Incremented by each selectReader call and by onDestroy. A probe compares its own number with
     * the current value at every step, so a newer selection or a destroyed activity makes older
     * probes stop and disconnect what they opened. Example: a probe gets 3, the user switches RF
     * mode and a new call gets 4; probe 3 sees 4 at its next check and returns null.
     */
    private val selectGeneration = AtomicInteger()

    /** Base local de la cola offline, creada recién al primer uso. */
    private val offlineDb by lazy { OfflineQueueDb(this) }

    /**
     * showLocateDialog prefills from the first entry, taking the text before the first double
     * space.
     */
    internal val recent = ArrayDeque<String>()

    // ─── Recibo ───────────────────────────────────────────────────────
    private lateinit var receiveLogAdapter: ArrayAdapter<String>
    /** Datos cargados del backend para el picker de Recibir. */
    internal var receipts: List<ReceivingClient.ReceiptBrief> = emptyList()
    /**
     * Backing list of receiveLogAdapter. appendReceiveLog inserts at index 0 and keeps at most 100
     * entries, so the newest line is on top.
     */
    private val receiveLog = mutableListOf<String>()
    /**
     * Incremented by onReceiveEpcResult and shown together with duplicatedCount in
     * txtReceiveCounter.
     */
    internal var receivedCount = 0
    internal var duplicatedCount = 0

    // ─── Búsqueda ─────────────────────────────────────────────────────
    internal lateinit var searchAdapter: ArrayAdapter<String>
    /**
     * Indexed by row position in the item-click listener, so it must stay in the same order as the
     * rows in searchAdapter.
     */
    internal var searchResults: List<PortalClient.ItemBrief> = emptyList()

    // ─── Inventario ───────────────────────────────────────────────────
    internal var captureCount = 0
    // Dónde rutear los ScanEvents de los lectores. null = comportamiento
    // normal de sección.
    private var scanRouteOverride: ((ScanEvent) -> Unit)? = null

    // ─── Verificación ─────────────────────────────────────────────────
    /** Documentos cargados para el picker de Verificar. */
    internal var verifyDocs: List<VerifyClient.DocBrief> = emptyList()
    /**
     * Document picked in the verify spinner. confirmVerification does nothing while it is null,
     * and renderVerifyCounter keeps the confirm button disabled.
     */
    private var verifyDoc: VerifyClient.DocBrief? = null
    /**
     * Only the keys are used here: membership decides expected versus extra, and the size is the
     * target count. onVerifyEpc upper-cases every scan, so a key stored in lower case would never
     * match.
     */
    internal var verifyExpected: Map<String, String> = emptyMap()   // keyed by EPC
    /**
     * Expected EPCs scanned at least once. It is an insertion-ordered set, so a rescan adds
     * nothing and submission lists the EPCs in first-seen order.
     */
    internal val verifySeen = linkedSetOf<String>()
    /**
     * Scanned EPCs that are not in verifyExpected. They are kept apart so they count as
     * unexpected, but they are still sent with the confirmation.
     */
    internal val verifyExtras = linkedSetOf<String>()
    /**
     * Set on the first accepted scan and read by onVerifyComplete for the elapsed time; zero means
     * no scan has been accepted yet.
     */
    internal var verifyStartTs = 0L
    // Session is ready only after the expected list loaded.
    internal var verifyReady = false
    /**
     * Set by onVerifyComplete. After that, onVerifyEpc drops every scan until selectVerifyDoc
     * clears the flag.
     */
    internal var verifyDone = false
    /**
     * True while a confirmation request is in flight; scans are dropped and the confirm button
     * stays disabled. selectVerifyDoc clears it when a new document is picked.
     */
    internal var verifySubmitting = false
    // Marca la última carga de verificación.
    internal var verifyGeneration = 0
    /**
     * Created by the first beep, reused for every later beep and released in onDestroy.
     */
    private var verifyTone: ToneGenerator? = null

    /**
     * Order matters here. prefs and the shared app objects come first because the UHF power lambda
     * and every client provider read prefs. The adapters must exist before selectReader hands them
     * to the probe thread. setupCapture must run before the saved area is restored, because
     * setupCapture sets currentArea from prefs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CrashLog.maybeShow(this)

        prefs = AppPrefs(this)
        queue = (application as BridgeApp).queue
        bridgeClient = (application as BridgeApp).bridgeClient
        coordinator = (application as BridgeApp).coordinator
        // El estado del coordinador se pinta en el hilo de UI.
        coordinator.onStatus = { st ->
            runOnUiThread { renderStatus(st) }
        }
        // On API 33 and later this asks for POST_NOTIFICATIONS when it is not granted; the service
        // is started right after, without waiting for the answer.
        maybeRequestNotificationPermission()
        BridgeService.start(this)
        // Lectores: captura manual y Chainway (UHF y HF).
        manual = ManualReaderAdapter()
        // powerDbm is a lambda, so the adapter reads the current prefs.uhfPower each time it asks,
        // not the value at construction.
        chainwayUhf = ChainwayReaderAdapter(powerDbm = { prefs.uhfPower })
        chainwayHf = ChainwayHfReaderAdapter()
        // Both radios report through onRadioStatus, which reacts to an error only when the
        // reporting adapter is the active reader.
        chainwayUhf.setStatusListener { s, isError -> onRadioStatus(chainwayUhf, "uhf", s, isError) }
        chainwayHf.setStatusListener { s, isError -> onRadioStatus(chainwayHf, "hf", s, isError) }
        // Lector serial vía Device-API.
        deviceApiSerial = DeviceApiSerialReaderAdapter()
        // Unlike the radio listeners, this one stops the inventory UI on any error, even when this
        // adapter is not the active reader.
        deviceApiSerial.setStatusListener { s, isError ->
            runOnUiThread {
                Diag.add("deviceApiStatus: error=$isError msg=$s")
                if (isError) {
                    inventoryRunning = false
                    renderScanIndicator(false)
                    renderHomeInfo()
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Sunmi: si el lector no es soportado y es el activo, se elige otro.
        sunmi = SunmiReaderAdapter(applicationContext)
        // An error can trigger a new reader selection, but only when this adapter is both the
        // active reader and flagged unsupported; reselectAfterFailure then does nothing if a probe
        // is already running.
        sunmi.setStatusListener { s, isError ->
            runOnUiThread {
                Diag.add("sunmiStatus: error=$isError msg=$s")
                if (isError) {
                    inventoryRunning = false
                    renderScanIndicator(false)
                    if (sunmi.isUnsupported && reader === sunmi) reselectAfterFailure()
                    renderHomeInfo()
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Lector UHF por Accessibility.
        uhfDemoA11y = UhfDemoA11yReaderAdapter()
        // Non-error messages are shown too, as short toasts. An error only refreshes the home
        // hardware line and leaves inventoryRunning unchanged.
        uhfDemoA11y.setStatusListener { s, isError ->
            runOnUiThread {
                Diag.add("a11yStatus: error=$isError msg=$s")
                Toast.makeText(this, s, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                if (isError) renderHomeInfo()
            }
        }

        // Elige el lector activo.
        selectReader()
        // Lector por NFC: se registra solo si el equipo lo trae.
        val nfcAdapter = NfcReaderAdapter(this)
        // NFC is optional: nfc stays null on devices without it, and every later use goes through
        // the safe-call operator.
        if (nfcAdapter.isAvailable()) nfc = nfcAdapter
        // Todos los lectores reportan la proximidad al localizador geiger.
        val proximity: (String, Int?) -> Unit = { epc, ms -> geiger.onProximity(epc, ms) }
        // The same lambda is given to every adapter, so the locator receives hits from whichever
        // reader is active.
        manual.proximityListener = proximity
        chainwayUhf.proximityListener = proximity
        chainwayHf.proximityListener = proximity
        deviceApiSerial.proximityListener = proximity
        sunmi.proximityListener = proximity
        uhfDemoA11y.proximityListener = proximity
        nfc?.proximityListener = proximity
        // Taken from the application so sessions outlive this activity; the resumed session below
        // is kept only if it is still open.
        sessionManager = (application as BridgeApp).sessionManager
        // Se reanuda la sesión activa solo si sigue abierta.
        currentSession = sessionManager.activeSession()?.takeIf(InventorySession::isOpen)
        // The providers are lambdas, so a server URL, key or token changed later in settings or by
        // a new login is used on the next request without rebuilding the clients.
        receivingClient = ReceivingClient(
            baseUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            tokenProvider = { prefs.sessionToken }
        )
        verifyClient = VerifyClient(
            baseUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            tokenProvider = { prefs.sessionToken }
        )
        // Built without an apiKeyProvider, unlike the other clients here; it gets only the URL and
        // session token.
        portalClient = PortalClient(
            baseUrlProvider = { prefs.serverUrl },
            tokenProvider = { prefs.sessionToken }
        )
        rentalClient = RentalClient(
            baseUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            tokenProvider = { prefs.sessionToken }
        )

        // The bottom bar listener must be wired before showSection can be used to restore a saved
        // section below.
        setupBottomNav()
        setupHome()
        // Picks the starting area from prefs or the resumed session and starts loading the area
        // list.
        setupCapture()
        // Restaura el área elegida tras rotación/recreate.
        savedInstanceState?.getString(KEY_CAPTURE_AREA)?.let {
            // A restored area replaces the one setupCapture just chose, so a rotation keeps even a
            // custom area typed by the operator.
            currentArea = it
            renderAreaChip()
        }
        // Creates receiveLogAdapter, which appendReceiveLog needs, so it must run before anything
        // logs a receive line.
        setupReceive()
        setupVerify()
        setupSearch()

        // Restaura la sección visible; HOME ya es la de inicio.
        savedInstanceState?.getString(KEY_SECCION_VISIBLE)?.let { nombre ->
            runCatching { Section.valueOf(nombre) }.getOrNull()
                ?.takeUnless { it == Section.HOME }
                ?.let(::showSection)
        }

        // Sync worker en segundo plano.
        syncWorker = SyncWorker(this, prefs)
        syncWorker.setCallback(CatalogStatusLogger)
        // Paints the coordinator's current status right away instead of waiting for the next
        // onStatus callback.
        renderStatus(coordinator.currentStatus())
        (application as BridgeApp).sessionManager.storageError?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        // The worker starts after the status strip and any storage-error toast are shown.
        syncWorker.start()
        // Battery is read only here and in onResume; no listener is registered, so the figure does
        // not change while the screen stays in front.
        updateBattery()
        // Valida el token de sesión en segundo plano.
        validateSessionInBackground()
    }

    // ── Ciclo de vida ──────────────────────────────────────────────────

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved by enum name; onCreate parses it back with valueOf inside runCatching.
        outState.putString(KEY_SECCION_VISIBLE, currentSection.name)
        // A blank area is saved and restored as is.
        outState.putString(KEY_CAPTURE_AREA, currentArea)
    }

    /**
     * Reconnects the optical scanner released in onPause, re-arms NFC and refreshes the home info
     * and battery. In Capture with continuous mode, it restarts the inventory that onPause
     * stopped.
     */
    override fun onResume() {
        super.onResume()
        if (!barcodeReady) setupBarcode()
        renderHomeInfo()
        updateBattery()
        // Re-armar el NFC al volver a foreground.
        nfc?.startInventory { read -> onNfcRead(read) }
        // Alerts are fetched again on each resume while home is visible; renderSection also loads
        // them when the user switches to home.
        if (currentSection == Section.HOME) loadAlerts()
        if (currentSection == Section.CAPTURE) {
            // startScan returns at once for a non-SDK reader or an inventory already running, so
            // repeated resumes do not start a second inventory.
            if (prefs.continuousScan) startScan()
        }
    }

    override fun onPause() {
        super.onPause()
        // Area and session id are saved together. setupCapture reuses the saved area only when the
        // saved id equals the id of the resumed session.
        prefs.captureArea = currentArea
        // With no session, both sides of that comparison are empty strings, so they match and the
        // saved area is reused.
        prefs.captureSessionId = currentSession?.id ?: ""   // sesión activa (default vacío si no hay)
        // Apagar el HF y el lector de códigos mientras no hay UI.
        nfc?.stopInventory()
        // barcodeReady is cleared here so the next onResume calls setupBarcode and builds a fresh
        // adapter.
        if (::barcode.isInitialized && barcodeReady) {
            barcode.stopScan(); barcode.disconnect(); barcodeReady = false
        }
        // El a11y-scrape no se para al salir de la app.
        if (::reader.isInitialized && reader is UhfDemoA11yReaderAdapter) {
            Diag.add("onPause: a11y — scrape sigue activo (no stopScan)")
            // Returning here also skips stopScan, so inventoryRunning and the scan indicator keep
            // their values while the app is in the background.
            return
        }
        // For every other reader, the inventory stops whenever the screen leaves the foreground;
        // onResume restarts it only in Capture with continuous mode.
        stopScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Invalida cualquier selección pendiente y cierra el executor.
        selectGeneration.incrementAndGet()
        // shutdown lets an already queued probe run; it sees the new generation, returns null and
        // applies nothing.
        halSelect.shutdown()
        geiger.stop()
        // The isInitialized guards avoid an UninitializedPropertyAccessException for any adapter
        // that was never built.
        if (::chainwayUhf.isInitialized) chainwayUhf.release()
        if (::chainwayHf.isInitialized) chainwayHf.release()
        if (::deviceApiSerial.isInitialized) deviceApiSerial.release()
        if (::sunmi.isInitialized) sunmi.release()
        if (::uhfDemoA11y.isInitialized) uhfDemoA11y.disconnect()
        if (::manual.isInitialized) manual.disconnect()
        if (::barcode.isInitialized && barcodeReady) barcode.disconnect()
        coordinator.onStatus = null   // evitar leak con la Activity capturada
        if (::syncWorker.isInitialized) syncWorker.stop()
        verifyTone?.release(); verifyTone = null
    }

    // ── Permisos ───────────────────────────────────────────────────────

    private fun maybeRequestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS,
            )
        }
    }

    // ── Navegación ─────────────────────────────────────────────────────

    /** Enganche de la bottom nav con las secciones. */
    private fun setupBottomNav() {
        // Returning true marks the tapped item as selected. Any id not listed, including nav_home,
        // maps to HOME.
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
        // The field is set before the panels change, so onSaveInstanceState and the read routers
        // see the new section at once.
        currentSection = section
        binding.sectionHome.root.visibility = if (section == Section.HOME) View.VISIBLE else View.GONE
        binding.sectionCapture.root.visibility = if (section == Section.CAPTURE) View.VISIBLE else View.GONE
        binding.sectionReceive.root.visibility = if (section == Section.RECEIVE) View.VISIBLE else View.GONE
        binding.sectionVerify.root.visibility = if (section == Section.VERIFY) View.VISIBLE else View.GONE
        binding.sectionSearch.root.visibility = if (section == Section.SEARCH) View.VISIBLE else View.GONE
        // Leaving Capture or Verify stops an SDK inventory. Moving between those two keeps it
        // running, but reads meant for the old section are dropped by the section check in
        // startScan's callback.
        if (section != Section.CAPTURE && section != Section.VERIFY) stopScan()
        when (section) {
            Section.HOME -> { renderHomeInfo(); loadAlerts() }
            Section.CAPTURE -> {
                binding.sectionCapture.inputEpc.requestFocus()
                // In continuous mode, reading starts as soon as Capture is shown.
                if (prefs.continuousScan) startScan()
            }
            Section.RECEIVE -> {
                // Cargar las recepciones sólo si aún no hay ninguna.
                if (receipts.isEmpty()) loadReceipts()
                binding.sectionReceive.inputReceiveEpc.requestFocus()
            }
            Section.VERIFY -> {
                // Verify documents are fetched only while the list is empty; the refresh button
                // reloads them on demand.
                if (verifyDocs.isEmpty()) loadVerifyDocs()
                binding.sectionVerify.inputVerifyEpc.requestFocus()
            }
            else -> Unit
        }
    }

    /** Fuerza a que sea visible [section] (vía la barra, así también actualiza el tab seleccionado). */
    private fun showSection(section: Section) {
        // The when is exhaustive over Section, so adding a value forces a matching menu id here.
        val menuId = when (section) {
            Section.HOME -> R.id.nav_home
            Section.CAPTURE -> R.id.nav_capture
            Section.RECEIVE -> R.id.nav_receive
            Section.VERIFY -> R.id.nav_verify
            Section.SEARCH -> R.id.nav_search
        }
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
        // Keeps the pending count for sendDiagnostics. The tag counter shows the open session's
        // readCount, or captureCount when no session is set.
        lastPending = st.pending
        binding.sectionCapture.txtSyncCounters.text = "${st.pending} pdtes · ${st.sentTotal} enviadas"
        binding.sectionCapture.txtTagCount.text = (currentSession?.readCount ?: captureCount).toString()
        // Passes only the message; renderSyncStrip reads the coordinator's status again for
        // everything else.
        renderSyncStrip(st.lastMessage)
    }

    /**
     * Línea de estado de sync con la prioridad más severa que aplique:
     * error de almacenamiento, rechazos, aplicaciones pendientes, sin entrega,
     * sincronizando, pendientes, error del último mensaje y, por último, al día.
     */
    private fun renderSyncStrip(message: String) {
        // Reads a fresh status instead of taking it as a parameter, so the strip can be painted
        // from any caller that has only a message.
        val st = coordinator.currentStatus()
        val pending = st.pending
        // The branches are ordered by priority and the first match wins. Example: with 3 pending,
        // connected false and message "Enviando", the strip shows "3 pendientes · sin entrega al
        // servidor" in the warning color, because the connected check comes before the message
        // checks.
        val (text, colorRes) = when {
            st.storageError != null -> st.storageError to R.color.error
            st.rejected > 0 -> "${st.rejected} lecturas requieren revisión" to R.color.error
            st.pendingApplications > 0 ->
                "${st.pendingApplications} proyectos pendientes de aplicar" to R.color.warning
            // connected is compared with false and with true explicitly, so null skips both checks
            // and, if nothing else matches, ends at "Entrega sin comprobar".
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
        // Everything runs inside runCatching, so a missing service or a failing receiver call just
        // shows the dash.
        val level = runCatching {
            val manager = getSystemService(BATTERY_SERVICE) as? BatteryManager
            // A capacity outside 0..100 is treated as unavailable and falls back to the sticky
            // ACTION_BATTERY_CHANGED intent; registerReceiver with a null receiver only returns
            // that intent and registers nothing.
            val p = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
            p ?: registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        }.getOrNull()
        // -1 from getIntExtra means the level extra was missing, and it is shown as a dash.
        binding.txtBattery.text = if (level != null && level >= 0) "🔋 $level%" else "🔋 —"
    }

    private fun setupHome() {
        val h = binding.sectionHome
        // The Capture and Receive cards go through showSection so the bottom bar highlight follows
        // the panel.
        h.cardCapture.setOnClickListener { showSection(Section.CAPTURE) }
        h.cardReceive.setOnClickListener { showSection(Section.RECEIVE) }
        h.cardPrint.setOnClickListener { startActivity(Intent(this, PrintActivity::class.java)) }
        h.cardGs1.setOnClickListener { showGs1Dialog() }
        h.btnAvatar.setOnClickListener { showProfileMenu() }
    }

    private fun renderHomeInfo() {
        // Returns until a reader has been picked, because reader is lateinit and selection
        // finishes later on the UI thread.
        if (!::reader.isInitialized) return
        val r = reader
        val h = binding.sectionHome
        val name = prefs.operatorProfile.ifBlank { "Operador" }
        // Greets by the text before the first space of the operator profile; a blank profile gives
        // "Hola, Operador".
        h.txtGreeting.text = "Hola, ${name.substringBefore(' ')}"
        h.txtGreetingSub.text = "${prefs.location} • ${prefs.readerId}"

        // Any non-blank hardwareStatus text is treated as a fault, shown cut to 72 characters, and
        // turns the dot red.
        val hwIssue = r.hardwareStatus()
        h.txtHardwareSub.text = buildString {
            append(r.name)
            // Suffix order: a reported issue wins, then HF mode, then the UHF reader with its
            // confirmed module power or only the configured one, then other SDK readers, and
            // finally the non-SDK wedge path.
            when {
                !hwIssue.isNullOrBlank() -> append(" • ⚠ ${hwIssue.take(72)}")
                usingSdkReader && prefs.rfMode == "hf" -> append(" • HF SDK ✓")
                usingSdkReader && r === chainwayUhf -> {
                    val dbm = chainwayUhf.modulePowerDbm
                    if (dbm != null) append(" • UHF ${dbm}dBm ✓")
                    else append(" • UHF ${prefs.uhfPower}dBm (sin confirmar)")
                }
                usingSdkReader -> append(" • UHF SDK ✓")
                else -> append(" • wedge nativo (sin SDK) ✓")
            }
            if (nfc != null) append(" • NFC ✓")
        }
        val bad = hwIssue.isNullOrBlank().not()
        // Colors: red when an issue is reported; otherwise amber only when the setup is not good
        // and there is no NFC; otherwise green. Example: the manual wedge with NFC present counts
        // as good and is green, while the manual wedge without NFC is amber.
        val good = (usingSdkReader && hwIssue.isNullOrBlank()) || (!usingSdkReader && nfc != null)
        val color = when {
            bad -> R.color.error
            !good && nfc == null -> R.color.warning
            else -> R.color.success
        }
        h.imgHardwareDot.setColorFilter(ContextCompat.getColor(this, color))
        h.txtFooter.text = "Destino: ${prefs.serverUrl}"
    }

    private fun loadAlerts() {
        // Calls alerts(4) on the IO dispatcher and runs LoadAlertsTask with the result on Main;
        // lifecycleScope cancels the coroutine if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val alerts = portalClient.alerts(4)
            withContext(Dispatchers.Main) { LoadAlertsTask(this@MainActivity, alerts).run() }
        }
    }

    internal fun renderAlerts(alerts: List<PortalClient.AlertEntry>) {
        val container = binding.sectionHome.containerAlerts
        container.removeAllViews()
        if (alerts.isEmpty()) {
            binding.sectionHome.txtAlertsEmpty.visibility = View.VISIBLE
            // Re-adding the empty-state view works only while it has no other parent, which holds
            // when it was one of the children removeAllViews just detached.
            container.addView(binding.sectionHome.txtAlertsEmpty)
            return
        }
        // When alerts are present, the empty-state view stays detached, so its visibility is not
        // changed here.
        for (a in alerts) {
            val card = TextView(this).apply {
                // Only severity "error" gets the stop icon and the lighter primary tint; any other
                // value is shown as a warning.
                text = (if (a.severity == "error") "⛔" else "⚠️") + "  " + a.title + "\n" + a.body
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 12.5f
                setBackgroundResource(R.drawable.bg_rounded_20)
                backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    if (a.severity == "error") R.color.primary_lighter else R.color.white,
                )
                // Padding and margin are raw pixels, not dp, so they look smaller on dense
                // screens.
                setPadding(36, 28, 36, 28)
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = 18 }
            container.addView(card, lp)
        }
    }

    // --- Profile menu -------------------------------------------------------

    private fun showProfileMenu() {
        val locateLabel = if (geiger.isActive) "🎯 Detener localización" else "🎯 Localizar etiqueta"
        val scanLabel = if (prefs.continuousScan)
            "♾️ Escaneo: CONTINUO (tocar = gatillo)"
        else
            "🔘 Escaneo: por gatillo (tocar = continuo)"
        val rentalLabel = if (prefs.isRentalActive()) {
            val modo = if (prefs.rentalMode == "return") "Devolución" else "Preparación"
            "📦 $modo: ${prefs.rentalProjectRef} (tocar para cambiar)"
        } else {
            "📦 Alquiler: elegir proyecto"
        }
        // The when below matches by index, so the order of this array and of its branches must
        // change together.
        val items = arrayOf(locateLabel, scanLabel, rentalLabel, "📤 Enviar diagnóstico", "Modo de lectura RFID", "Ajustes de conexión", "Imprimir etiquetas", "Cerrar sesión")
        AlertDialog.Builder(this)
            .setTitle(prefs.operatorProfile.ifBlank { "Operador" })
            .setItems(items) { _, which ->
                when (which) {
                    0 -> if (geiger.isActive) stopLocating() else showLocateDialog()
                    1 -> {
                        // A toggle takes effect at once only in Capture; other sections pick it up
                        // the next time Capture is shown or resumed.
                        prefs.continuousScan = !prefs.continuousScan
                        if (currentSection == Section.CAPTURE) {
                            if (prefs.continuousScan) startScan() else stopScan()
                        }
                        Toast.makeText(
                            this,
                            if (prefs.continuousScan) "Escaneo continuo (escucha sola)" else "Escaneo por gatillo",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    2 -> showRentalDialog()
                    3 -> sendDiagnostics()
                    4 -> showRfModeDialog()
                    5 -> startActivity(Intent(this, SettingsActivity::class.java))
                    6 -> startActivity(Intent(this, PrintActivity::class.java))
                    7 -> logout()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- Modo alquiler ---------------------------------------------------

    private fun showRentalDialog() {
        // Si ya hay modo activo, ofrece salir o cambiar de proyecto.
        if (prefs.isRentalActive()) {
            // Only rentalMode "return" is shown as a return; any other value is shown as
            // preparation.
            val modo = if (prefs.rentalMode == "return") "devolución" else "preparación"
            AlertDialog.Builder(this)
                .setTitle("Alquiler activo")
                .setMessage("Estás en $modo de ${prefs.rentalProjectRef}. Cada lectura se asigna a ese proyecto.")
                .setPositiveButton("Cambiar de proyecto") { _, _ -> pickRentalProject() }
                .setNeutralButton("Salir del modo alquiler") { _, _ ->
                    coordinator.clearRentalContext()
                    Toast.makeText(this, "Modo alquiler desactivado", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        } else {
            // With no active rental mode, the picker opens directly.
            pickRentalProject()
        }
    }

    // -- Selección de proyecto de alquiler -------------------------------------

    /**
     * Lista los proyectos de rental para escoger cuál preparar o devolver.
     */
    private fun pickRentalProject() {
        Toast.makeText(this, "Buscando proyectos…", Toast.LENGTH_SHORT).show()
        // Uses a plain thread and posts back with runOnUiThread. Any exception from listScannable
        // gives an empty list, so a failed request and an empty result show the same toast.
        Thread {
            val projects = runCatching { rentalClient.listScannable() }.getOrElse { emptyList() }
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
                        // The mode comes from the project's status, so the operator never picks
                        // prepare or return directly.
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
        // The toast is shown before the IO work starts; the result dialog replaces it when the
        // upload returns.
        Toast.makeText(this, "Enviando diagnóstico…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.IO) {
            val versionName = appVersionName()

            // The report is plain text: a status block, the buffered Diag events, then the app's
            // own logcat lines.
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
            // Every line passes through Diag.redactForUpload, and the redacted copy is both what
            // is sent and what the result dialog shows.
            val redacted = Diag.redactForUpload(lines)

            val result = bridgeClient.sendDiag(
                prefs.deviceId,
                "diag manual",
                redacted,
            )
            withContext(Dispatchers.Main) {
                showDiagnosticsResult(result, redacted)
            }
        }
    }

    /**
     * Catches Throwable, so a lookup failure and a null versionName both give "?".
     */
    private fun appVersionName(): String =
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (e: Throwable) {
            "?"
        }

    /**
     * Stops the service and coordinator, clears the stored session, then opens login and finishes
     * this activity, so Back does not return here.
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
        // Nothing to check without a stored login.
        if (!prefs.isLoggedIn) return
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AuthClient { prefs.serverUrl }.meResult(prefs.sessionToken)
            withContext(Dispatchers.Main) {
                // Only an explicit unauthorized result logs out; any other result leaves the
                // session as it is.
                if (result.unauthorized) {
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
        // The hint text depends on barcodeReady, because only a ready optical scanner can be
        // driven by the trigger from this dialog.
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
                if (code.isNotBlank()) {
                    gs1Lookup(code)
                }
            }
            .setNegativeButton("Cancelar", null)
            .create()
        // While the dialog is open, onScan sends every optical scan here before classifying it, so
        // a scanned code fills the field, closes the dialog and runs the lookup at once.
        scanRouteOverride = { event ->
            input.setText(event.value)
            dialog.dismiss()
            gs1Lookup(event.value)
        }
        // Clearing the override on dismiss restores normal routing however the dialog closes,
        // including the dismiss inside the override itself.
        dialog.setOnDismissListener { scanRouteOverride = null }
        // The open dialog takes the hardware keys, so the trigger is handed on to drive the scanner.
        dialog.setOnKeyListener { _, keyCode, event ->
            isTriggerKey(keyCode) && if (event.action == KeyEvent.ACTION_DOWN) onKeyDown(keyCode, event) else onKeyUp(keyCode, event)
        }
        // Scanner input that ends with Enter submits the same way the Consultar button does.
        wireScannerInput(input) {
            val code = input.text.toString().trim()
            if (code.isNotBlank()) {
                dialog.dismiss()
                gs1Lookup(code)
            }
        }
        dialog.show()
    }

    /**
     * The parameter shadows the barcode adapter field, so inside this method barcode is the
     * scanned string.
     */
    internal fun gs1Lookup(barcode: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = portalClient.gs1Lookup(barcode)
            withContext(Dispatchers.Main) {
                Gs1LookupTask(result, this@MainActivity, barcode).run()
            }
        }
    }

    /** Pide confirmar SKU y nombre antes de dar de alta un producto a partir de un código GS1. */
    internal fun showGs1ConfirmDialog(barcode: String, result: PortalClient.Gs1Result) {
        // The SKU defaults to the GTIN the lookup returned, or else the raw scanned code; the name
        // defaults to the suggestion, or else empty.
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
                // An AlertDialog button closes the dialog even when its listener returns early, so
                // a blank field means starting again from the lookup.
                if (sku.isBlank() || name.isBlank()) {
                    Toast.makeText(this, "SKU y nombre requeridos", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch(Dispatchers.IO) {
                    // Any exception from createItem becomes a failed result, so
                    // showGs1CreateResult also runs on Main for failures.
                    val created = runCatching { portalClient.createItem(sku, name, barcode) }
                        .getOrElse { PortalClient.CreateItemResult(false, "No se pudo crear el producto") }
                    withContext(Dispatchers.Main) {
                        showGs1CreateResult(created, sku)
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
        // Sending is done by the coordinator's flushNow; this screen only triggers it.
        binding.sectionCapture.btnSend.setOnClickListener { coordinator.flushNow() }

        binding.sectionCapture.btnAdd.setOnClickListener { submitManual() }
        // Wedge scanners typing into inputEpc submit on Enter, exactly like the Add button.
        wireScannerInput(binding.sectionCapture.inputEpc) { submitManual() }
        // Example: saved session id "S1" and resumed session "S1" give the saved area, or the
        // session location when the saved area is blank; if the resumed session is "S2", the saved
        // area is ignored and the session location or prefs.location is used.
        currentArea = if (prefs.captureSessionId == (currentSession?.id ?: "")) {
            prefs.captureArea.ifBlank { currentSession?.locationId ?: prefs.location }
        } else {
            currentSession?.locationId ?: prefs.location
        }
        renderSessionChip()
        renderAreaChip()
        // The area list loads in the background; until it arrives, the area dialog and new-session
        // spinner have no portal areas.
        loadAreas()
    }

    /** Descarga las áreas del portal. */
    private fun loadAreas() {
        lifecycleScope.launch(Dispatchers.IO) {
            val locations = portalClient.locations()
            withContext(Dispatchers.Main) { LoadAreasTask(this@MainActivity, locations).run() }
        }
    }

    private fun renderAreaChip() {
        // A blank area shows a dash; onRead then falls back through the session location,
        // prefs.location and the reader id.
        binding.sectionCapture.txtAreaChip.text = "📍 Área: ${currentArea.ifBlank { "—" }}"
    }

    private fun showAreaDialog() {
        val names = areaList.map { it.name }.toMutableList()
        // The free-text option is appended last, so index labels.size - 1 opens promptCustomArea
        // and every lower index maps straight into names.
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
                // Blank input keeps the previous area.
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
        // Any editor action, not only Done or Go, counts as a submit.
        input.setOnEditorActionListener { _, _, _ ->
            submit()
            true
        }
        // Only ACTION_DOWN submits, so one Enter press does not fire again on key up.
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
                    // setText calls afterTextChanged again with the cleaned text, which has no
                    // line break left, so this runs only one extra round. Example: a scanner
                    // typing "ABC\n" leaves "ABC" in the field and submits once.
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
        // Callers include reader threads, so all work is posted to the UI thread and dropped once
        // the activity is finishing or destroyed.
        runOnUiThread {
            if (isDestroyed || isFinishing) return@runOnUiThread
            Diag.add("onRead: epc=${read.epc} via=$origen")
            when (currentSection) {
                // Receive and Verify reuse their own input paths, Search treats the read as a
                // query, and Home and Capture queue it.
                Section.RECEIVE -> {
                    binding.sectionReceive.inputReceiveEpc.setText(read.epc)
                    submitReceiveEpc()
                }
                Section.VERIFY -> onVerifyEpc(read.epc)
                Section.SEARCH -> buscarPorCodigo(read.epc)
                else -> {
                    // Area fallback chain: chosen area, session location, prefs.location, reader
                    // id, then the literal "SIN-UBICACION". Example: no area, no session and a
                    // blank location with reader id "R7" gives "R7".
                    val area = currentArea.ifBlank { currentSession?.locationId.orEmpty() }
                        .ifBlank { prefs.location }
                        .ifBlank { prefs.readerId }
                        .ifBlank { "SIN-UBICACION" }
                    // prepareRead builds the queue entry. storeCapture stores it with the session
                    // id, or with null when the session is missing or not open.
                    val entry = coordinator.prepareRead(read, area, identifierKind, symbology)
                    val activeSession = currentSession?.takeIf { it.isOpen }?.id
                    (application as BridgeApp).storeCapture(entry, activeSession) { enqueued, error ->
                        Diag.add("stored: epc=${read.epc} kind=$identifierKind")
                        // The feedback object is invoked with the enqueued flag and error that
                        // storeCapture reports.
                        ReadFeedback(this, read, identifierKind)(enqueued, error)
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
        // Receive posts its own UI work; Verify goes straight to onVerifyEpc, which posts itself;
        // other sections go through onRead, which also posts.
        if (currentSection == Section.RECEIVE) {
            runOnUiThread {
                binding.sectionReceive.inputReceiveEpc.setText(read.epc)
                submitReceiveEpc()
            }
        } else if (currentSection == Section.VERIFY) {
            onVerifyEpc(read.epc)
        } else {
            // origen only labels the Diag line; identifierKind stays "chip".
            onRead(read, origen = "NFC / HF")
        }
    }

    /**
     * Arranca el inventario continuo. Solo actúa si el SDK es el lector
     * activo y el inventario no está ya en marcha.
     */
    private fun startScan() {
        if (!::reader.isInitialized) return
        if (!usingSdkReader || inventoryRunning) return
        // Sección y generación de esta pantalla: una lectura tardía del driver
        // no debe entrar en otra sección ni, en verificación, en una pantalla
        // más nueva que la que inició el inventario.
        val mySection = currentSection
        // verifyGeneration is captured too. selectVerifyDoc increments it, so reads from an
        // inventory started on an earlier document are discarded.
        val myGeneration = verifyGeneration
        try {
            // The callback can fire on the driver's thread; posting to the UI thread lets it
            // compare currentSection and verifyGeneration with the values this screen holds.
            reader.startInventory { read ->
                runOnUiThread {
                    if (currentSection != mySection) return@runOnUiThread
                    if (mySection == Section.VERIFY && myGeneration != verifyGeneration) {
                        return@runOnUiThread
                    }
                    onRead(read)
                }
            }
        } catch (e: Exception) {
            // A start that throws leaves inventoryRunning false, so the next tap or trigger tries
            // again.
            renderScanIndicator(false)
            Toast.makeText(this, "No se pudo iniciar el lector: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }
        // Fuente de verdad: el estado real del inventario según el lector.
        inventoryRunning = reader.inventoryStarted()
        // inventoryStarted is trusted over the mere absence of an exception, so a reader that
        // accepted the call but did not start shows idle.
        renderScanIndicator(inventoryRunning)
        if (!inventoryRunning) {
            Toast.makeText(this, "El lector no pudo iniciar; vuelve a intentar", Toast.LENGTH_LONG).show()
        }
        Diag.add("startScan: inventario continuo ON (${reader.name})")
    }

    /** Inventario off SOLO si lo controla el SDK. */
    internal fun stopScan() {
        if (!::reader.isInitialized) return
        // inventoryRunning is set true only by startScan, which non-SDK readers skip, so there is
        // nothing to stop for them.
        if (usingSdkReader && inventoryRunning) {
            reader.stopInventory()
            inventoryRunning = false
            renderScanIndicator(false)
            Diag.add("stopScan: inventario OFF")
        }
    }

    /** Toque del botón SCAN. */
    private fun onScanButtonTap() {
        // The same button toggles the inventory for SDK readers and opens the session dialog
        // otherwise, so its meaning depends on usingSdkReader.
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
        // Returning here keeps the locator's label while it runs; stopLocating repaints
        // afterwards.
        if (geiger.isActive) return // con el localizador activo no se toca el indicador
        val s = binding.sectionCapture
        if (scanning) {
            s.txtScanLabel.text = "LEYENDO"
            s.btnScan.setBackgroundResource(R.drawable.bg_scan_active)
        } else {
            // The idle label prompts for a session when none is open and otherwise shows ready.
            s.txtScanLabel.text = if (currentSession == null) "SESIÓN" else "LISTO"
            s.btnScan.setBackgroundResource(R.drawable.bg_scan_idle)
        }
    }

    /**
     * Un barcode de producto (GTIN) NO es un EPC: se pasa a onScannedProduct
     * y nunca se encola como RFID.
     * @return true si el valor se desvió (el caller limpia el campo).
     */
    internal fun rejectIfProductBarcode(epc: String): Boolean {
        // Example: a value that EpcFormat.looksLikeGtin accepts goes to onScannedProduct, which
        // queues it as a "barcode" read in Capture, searches for it in Search, and only shows a
        // toast in Receive or Verify.
        if (!EpcFormat.looksLikeGtin(epc)) return false
        Diag.add("wedge: '$epc' es GTIN; se encola como codigo, no como EPC")
        onScannedProduct(epc)
        return true
    }

    private fun submitManual() {
        val epc = binding.sectionCapture.inputEpc.text.toString()
        if (epc.isNotBlank()) {
            if (rejectIfProductBarcode(epc)) {
                binding.sectionCapture.inputEpc.setText("")
                return
            }
            // manual.submit feeds the manual adapter, whose inventory callback, set in
            // applyReaderPick, calls onRead with origin "Manual / QR".
            manual.submit(epc)
            // The field is cleared only after a non-blank submit.
            binding.sectionCapture.inputEpc.setText("")
        }
    }

    // ---- Sesiones de inventario ----

    private fun renderSessionChip() {
        binding.sectionCapture.txtSessionName.text = if (currentSession == null) {
            "Sin sesión — toca para crear ▾"
        } else {
            "${currentSession!!.name} (${currentSession!!.type}) ▾"
        }
        // The scan label is refreshed too, because its idle text depends on whether a session
        // exists.
        renderScanIndicator(inventoryRunning)
        binding.sectionCapture.txtTagCount.text = (currentSession?.readCount ?: captureCount).toString()
    }

    private fun showSessionDialog() {
        val sessions = sessionManager.list()
        val labels = sessions.map { "${it.name} (${it.readCount} lecturas, ${it.status})" }.toMutableList()
        // The header entry at index 0 shifts every session by one, hence sessions[which - 1]
        // below; with a current session, the last two labels are pause and close.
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
                    // Example: two sessions with one active give labels new, s0, s1, pause, close
                    // (size 5); index 3 pauses, 4 closes, and 1 or 2 picks a session.
                    currentSession != null && which == labels.size - 2 -> pauseSession()
                    currentSession != null && which == labels.size - 1 -> closeSession()
                    else -> {
                        val selected = sessions[which - 1]
                        // An open session is simply switched to. A paused one is resumed in the
                        // manager and fetched again, so currentSession holds its updated state.
                        // Any other status is refused.
                        when (selected.status) {
                            "open" -> {
                                currentSession = selected
                                currentArea = selected.locationId ?: prefs.location
                                Toast.makeText(this, "Sesión activa: ${selected.name}", Toast.LENGTH_SHORT).show()
                            }
                            "paused" -> {
                                sessionManager.resume(selected.id)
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
        // With no areas loaded yet, the spinner offers only prefs.location.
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
                if (name.isBlank()) {
                    Toast.makeText(this, "El nombre es requerido", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The area falls back to prefs.location when the spinner has no selection.
                val areaId = areaSpinner.selectedItem?.toString() ?: prefs.location
                // The type is passed as the spinner label, including the accented "cíclico".
                currentSession = sessionManager.create(name, typeSpinner.selectedItem.toString(), null, areaId, prefs.operatorId, prefs.operatorProfile)
                currentArea = areaId
                // captureCount restarts with each new session.
                captureCount = 0
                renderSessionChip()
                renderAreaChip()
                Toast.makeText(this, "Sesión '$name' creada en '$areaId'. Escanea etiquetas.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun closeSession() {
        // The counts in the toast come from this local copy, so they show the session as this
        // screen last held it.
        val s = currentSession ?: return
        sessionManager.close(s.id)
        Toast.makeText(this, "Sesión '${s.name}' cerrada (${s.uniqueCount} únicas, ${s.readCount} total)", Toast.LENGTH_LONG).show()
        // After this, reads are queued without a session id until another session is chosen.
        currentSession = null
        renderSessionChip()
    }

    private fun pauseSession() {
        val s = currentSession ?: return
        // A paused session can be picked again from the session dialog, which calls
        // sessionManager.resume.
        sessionManager.pause(s.id)
        Toast.makeText(this, "Sesión pausada: ${s.name}", Toast.LENGTH_SHORT).show()
        currentSession = null
        renderSessionChip()
    }

    // ---- Recepción ----

    private fun getSelectedReceipt(): ReceivingClient.ReceiptBrief? =
        receipts.getOrNull(binding.sectionReceive.spinnerReceipts.selectedItemPosition)

    private fun setupReceive() {
        val s = binding.sectionReceive
        // The adapter wraps receiveLog directly, so appendReceiveLog changes the list and only
        // needs notifyDataSetChanged.
        receiveLogAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, receiveLog)
        s.listReceiveLog.adapter = receiveLogAdapter
        s.btnRefreshReceipts.setOnClickListener { loadReceipts() }
        s.btnAddReceiveLine.setOnClickListener { submitReceiveEpc() }
        wireScannerInput(s.inputReceiveEpc) { submitReceiveEpc() }
        s.btnValidatePo.setOnClickListener { showPoValidation() }
        s.btnCloseReceipt.setOnClickListener { confirmCloseReceipt() }
    }

    internal fun loadReceipts() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The result is shown on Main; lifecycleScope cancels the request if the activity is
            // destroyed first.
            val list = receivingClient.listOpenReceipts()
            withContext(Dispatchers.Main) { showReceipts(list) }
        }
    }

    // =====================================================================
    // MODO RECIBIR
    // =====================================================================

    /** Submits the EPC in the receive field against the selected receipt. */
    private fun submitReceiveEpc() {
        // Returning a Toast's show() compiles because both it and this method return Unit. Without
        // a selected receipt, the field keeps its text.
        val rec = getSelectedReceipt() ?: return Toast.makeText(this, "Selecciona una recepción", Toast.LENGTH_SHORT).show()
        val epc = binding.sectionReceive.inputReceiveEpc.text.toString().trim()
        if (epc.isBlank()) return
        // The field is cleared before the network call so the next scan can be typed at once.
        binding.sectionReceive.inputReceiveEpc.setText("")
        // Product codes are logged as rejected locally and never sent.
        if (rejectIfProductBarcode(epc)) {
            appendReceiveLog("✗ $epc: es un código de producto, no una etiqueta")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val result = receivingClient.scanEpc(rec.id, epc)
            withContext(Dispatchers.Main) { onReceiveEpcResult(result, epc) }
        }
    }

    /** Counts and logs one receive scan; a duplicate comes back with ok=false, so it is checked first. */
    private fun onReceiveEpcResult(result: ReceivingClient.LineResult, epc: String) {
        when {
            result.ok -> { receivedCount++; appendReceiveLog("✓ $epc") }
            result.duplicated -> { duplicatedCount++; appendReceiveLog("↺ $epc: duplicado") }
            else -> appendReceiveLog("✗ $epc: ${result.error}")
        }
        // Example: five ok scans and two duplicates show "Escaneados: 5 · Duplicados: 2"; failures
        // appear only in the log.
        binding.sectionReceive.txtReceiveCounter.text = "Escaneados: $receivedCount · Duplicados: $duplicatedCount"
    }

    private fun showPoValidation() {
        val rec = getSelectedReceipt() ?: return
        // A receipt with no purchase order id is answered locally without a request.
        if (rec.purchase_order_id == null) {
            Toast.makeText(this, "Recepción libre (sin OC)", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val summary = receivingClient.poValidation(rec.id)
            withContext(Dispatchers.Main) { onPoValidated(summary) }
        }
    }

    /** Shows the PO validation summary; null means the request failed. */
    private fun onPoValidated(summary: ReceivingClient.PoValidationSummary?) {
        if (summary == null) {
            Toast.makeText(this, "No se pudo validar la OC", Toast.LENGTH_SHORT).show(); return
        }
        // A blank reference means the receipt has no purchase order.
        if (summary.po_reference.isBlank()) {
            Toast.makeText(this, "Recepción libre (sin OC)", Toast.LENGTH_SHORT).show(); return
        }
        // The state text goes both to the log and to the dialog title.
        val state = if (summary.complete) "completa" else "incompleta"
        appendReceiveLog("OC ${summary.po_reference}: $state")
        AlertDialog.Builder(this)
            .setTitle("OC ${summary.po_reference} $state")
            .setMessage(
                "Faltantes: ${summary.missing_total}\n" +
                    "Sobrantes: ${summary.surplus_total}\n" +
                    "No esperados: ${summary.unexpected}\n" +
                    "Sin registrar: ${summary.unregistered}"
            )
            .setPositiveButton("OK", null)
            .show()
    }

    private fun confirmCloseReceipt() {
        val rec = getSelectedReceipt() ?: return
        AlertDialog.Builder(this)
            .setTitle("Cerrar ${rec.reference}")
            .setMessage("Al cerrar se bloquean las líneas y se sincroniza con el ERP. ¿Continuar?")
            .setPositiveButton("Cerrar") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // The task is run inside the IO coroutine, not on Main.
                    ConfirmCloseReceiptTask(this@MainActivity, rec).run()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    internal fun appendReceiveLog(text: String) {
        // Example: with 100 entries, adding one makes 101 and the oldest entry, at the end, is
        // removed.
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
            // Each selection, including the one a Spinner reports when its adapter is first
            // filled, starts a new verification load.
            spinnerVerifyDocs.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    verifyDocs.getOrNull(pos)?.let { selectVerifyDoc(it) }
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            btnVerifyScan.setOnClickListener {
                // The label is set after the toggle, so it shows inventoryRunning as startScan or
                // stopScan left it.
                if (usingSdkReader) { if (inventoryRunning) stopScan() else startScan(); btnVerifyScan.text = if (inventoryRunning) "⏸ Detener" else "▶ Leer" }
                else Toast.makeText(this@MainActivity, "Aprieta el gatillo del equipo o captura el EPC abajo", Toast.LENGTH_SHORT).show()
            }
            btnVerifyConfirm.setOnClickListener { confirmVerification() }
            wireScannerInput(inputVerifyEpc, VerifyInputSubmitter(this, this@MainActivity))
        }
    }

    private fun loadVerifyDocs() {
        lifecycleScope.launch(Dispatchers.IO) {
            val list = verifyClient.listOpenDocuments()
            withContext(Dispatchers.Main) { showVerifyDocs(list) }
        }
    }

    private fun selectVerifyDoc(doc: VerifyClient.DocBrief) {
        // Stopping first means no read from the previous document arrives while the state below is
        // reset.
        stopScan()
        val gen = ++verifyGeneration  // new session; handed on with the fetched list
        verifyDoc = doc
        // verifyReady stays false until the expected list is applied, so onVerifyEpc ignores scans
        // in the meantime.
        verifyReady = false
        verifySubmitting = false
        verifyDone = false
        verifyExpected = emptyMap()
        verifySeen.clear(); verifyExtras.clear()
        renderVerifyCounter()
        binding.sectionVerify.txtVerifyStatus.text = "Bajando lista esperada…"
        lifecycleScope.launch(Dispatchers.IO) {
            val expected = verifyClient.fetchExpectedEpcs(doc)
            withContext(Dispatchers.Main) { applyVerifyDoc(gen, expected) }
        }
    }

    /** Scanner EPC for the verification screen, handled on the UI thread. */
    internal fun onVerifyEpc(rawEpc: String) {
        runOnUiThread {
            // Trimmed and upper-cased so a lower-case or padded scan matches the expected keys.
            val epc = rawEpc.trim().uppercase()
            if (epc.isEmpty() || verifyDone) return@runOnUiThread
            if (!verifyReady || verifySubmitting) return@runOnUiThread  // pre-carga / envío: silenciosos
            // The clock starts at the first accepted scan, not when the list loads.
            if (verifyStartTs == 0L) verifyStartTs = System.currentTimeMillis()
            val isExpected = verifyExpected.containsKey(epc)
            // The add result doubles as the duplicate check, since a set returns false for a value
            // it already holds.
            val inserted = if (isExpected) verifySeen.add(epc) else verifyExtras.add(epc)
            if (!inserted) return@runOnUiThread  // duplicado no suma ni beepea
            renderVerifyCounter()

            // Only expected tags beep; an extra is counted silently.
            if (isExpected) beep(30)

            // Complete once every expected EPC has been seen.
            if (verifyExpected.isNotEmpty() && verifySeen.size == verifyExpected.size) {
                // Example: with 3 expected tags A, B and C, the scans A, A, B, X, C grow
                // verifySeen to 1, 1, 2, 2, 3, and completion fires on C.
                onVerifyComplete()
            }
        }
    }

    // ===== Verificación =====

    internal fun renderVerifyCounter() {
        val expected = verifyExpected.size
        val reconciled = verifySeen.size
        binding.sectionVerify.txtVerifyCounter.text = if (expected == 0) "— / —" else "$reconciled / $expected"
        // Integer percent, rounded down: 2 of 3 gives 66.
        binding.sectionVerify.progressVerify.progress = if (expected == 0) 0 else (reconciled * 100 / expected)
        val extras = if (verifyExtras.isEmpty()) "" else " · ${verifyExtras.size} no esperados"
        binding.sectionVerify.txtVerifyDetail.text =
            if (expected == 0) "" else "Faltan ${expected - reconciled}$extras"
        // Confirming needs a loaded list, no request in flight, a document and at least one scan
        // of either kind, so a run with only extras can still be confirmed.
        binding.sectionVerify.btnVerifyConfirm.isEnabled =
            verifyReady && !verifySubmitting && verifyDoc != null && (reconciled > 0 || verifyExtras.isNotEmpty())
    }

    private fun onVerifyComplete() {
        verifyDone = true
        stopScan()
        // Measured from the first accepted scan, so the wait for the expected list is not
        // included.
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
        // The generation is captured so ConfirmVerificationTask receives the one this request was
        // sent for.
        val generation = verifyGeneration
        verifySubmitting = true
        stopScan()  // parar la lectura durante el envío
        // Expected EPCs first, then extras, each in first-scan order.
        val readEpcs = verifySeen.toList() + verifyExtras.toList()
        binding.sectionVerify.btnVerifyConfirm.isEnabled = false
        binding.sectionVerify.txtVerifyStatus.text = "Confirmando en el sistema…"
        lifecycleScope.launch(Dispatchers.IO) {
            val result = verifyClient.submitVerification(doc, readEpcs)
            withContext(Dispatchers.Main) {
                ConfirmVerificationTask(generation, this@MainActivity, result).run()
            }
        }
    }

    private fun beep(ms: Int) {
        try {
            // ToneGenerator volume ranges from 0 to 100, so this is full volume on the music
            // stream.
            if (verifyTone == null) verifyTone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            verifyTone?.startTone(ToneGenerator.TONE_PROP_BEEP, ms)
        } catch (_: Throwable) { /* el beep no debe tumbar la app */ }
    }

    private fun vibrate(ms: Long) {
        try {
            val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator ?: return
            // VibrationEffect exists only from API 26; older devices use the deprecated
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
        // connect is called only when isAvailable is true, because of the short-circuit.
        barcodeReady = barcode.isAvailable() && barcode.connect(this)
        if (barcodeReady) {
            // The listener is set only when the scanner is ready, and events are posted to the UI
            // thread before onScan.
            barcode.setListener { ev -> runOnUiThread { onScan(ev) } }
        }
        // Recorded even when the scanner is not ready; onKeyUp also checks barcodeReady.
        barcodeDrivesTrigger = barcode is ChainwayBarcodeAdapter
        Diag.add("barcode: adapter=${barcode.name} disponible=${barcode.isAvailable()} listo=$barcodeReady gatilloApp=$barcodeDrivesTrigger estado=${barcode.hardwareStatus() ?: "-"}")
    }

    /** Un dato del lector: se clasifica con [EpcFormat] como ID de chip o como código de producto. */
    private fun onScan(ev: ScanEvent) {
        val raw = ev.clean
        if (raw.isBlank()) return
        Diag.add("onScan: '$raw' simbologia=${ev.symbology ?: "-"} origen=${ev.source}")
        scanRouteOverride?.let { it(ev); return }  // si hay una ruta alternativa, el evento va allí
        // The symbology is passed along so classification can use it. UNKNOWN is handled like a
        // product code, and any other kind is ignored.
        when (EpcFormat.classify(raw, ev.symbology)) {
            EpcFormat.Kind.CHIP_ID -> onScannedChipId(ev)           // id de chip: etiqueta RFID en formato EPC
            EpcFormat.Kind.PRODUCT_BARCODE,
            EpcFormat.Kind.UNKNOWN -> onScannedProduct(raw, ev.symbology)  // producto (o desconocido)
            else -> {}
        }
    }

    private fun onScannedChipId(ev: ScanEvent) {
        val epc = EpcFormat.normalize(ev.clean)
        when (currentSection) {
            // In Capture, the chip id goes through the manual adapter, so it follows the same path
            // as typed input.
            Section.CAPTURE -> manual.submit(epc)
            Section.RECEIVE -> { binding.sectionReceive.inputReceiveEpc.setText(epc); submitReceiveEpc() }
            Section.VERIFY  -> onVerifyEpc(epc)   // etiqueta de items → conciliación
            else            -> { showSection(Section.CAPTURE); manual.submit(epc) }  // HOME/búsqueda → capturar
        }
        // The toast appears in every section, after routing.
        Toast.makeText(this, "Leído como etiqueta: $epc", Toast.LENGTH_SHORT).show()
    }

    private fun onScannedProduct(valor: String, symbology: String? = null) {
        // Un código de producto no se registra como etiqueta en recepción ni en verificación;
        // en búsqueda se busca y en el resto se registra como lectura óptica.
        when (currentSection) {
            Section.RECEIVE, Section.VERIFY ->
                Toast.makeText(this, "Se requiere EPC/UID de etiqueta; el código de producto no se registra aquí", Toast.LENGTH_LONG).show()
            // Search takes the product code as the query.
            Section.SEARCH -> { buscarPorCodigo(valor) }
            else -> onRead(TagRead(valor), "Código óptico", "barcode", symbology)
        }
    }

    /** Búsqueda por código: va a la sección de búsqueda y busca el valor. */
    internal fun buscarPorCodigo(valor: String) {
        // showSection runs first, so the search panel is visible and any SDK inventory has stopped
        // before the query runs.
        showSection(Section.SEARCH)
        binding.sectionSearch.inputSearch.setText(valor)
        doSearch()
    }

    // ===== Búsqueda de bienes =====

    private fun setupSearch() = with(binding.sectionSearch) {
        // simple_list_item_2 with text1 as the target means the adapter fills only the first line
        // of each row.
        searchAdapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_2, android.R.id.text1, mutableListOf())
        listSearchResults.adapter = searchAdapter
        btnSearchGo.setOnClickListener { doSearch() }
        inputSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        // Lo que el lector escribe en el campo dispara la búsqueda.
        wireScannerInput(inputSearch) { doSearch() }
        // Clicks are resolved against searchResults by position.
        listSearchResults.setOnItemClickListener { _, _, pos, _ ->
            searchResults.getOrNull(pos)?.let { showItemDetail(it) }
        }
    }

    // ─── Search / Item lookup ────────────────────────────────────────────────

    private fun doSearch() {
        val query = binding.sectionSearch.inputSearch.text.toString().trim()
        if (query.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // When searchItems returns nothing, the offline cache is tried; offlineDb is created
            // on first use here, on the IO thread.
            var results = portalClient.searchItems(query)
            if (results.isEmpty()) {
                // Fall back to the offline item cache, matching by barcode.
                val offlineItem = offlineDb.findItemByBarcode(query)
                // An offline item with no name uses its SKU as the title.
                results = if (offlineItem != null) listOf(
                    PortalClient.ItemBrief(
                        offlineItem.id, offlineItem.sku, offlineItem.name ?: offlineItem.sku,
                        offlineItem.barcode, offlineItem.brand, offlineItem.category,
                        offlineItem.size, offlineItem.color
                    )
                ) else emptyList()
            }
            withContext(Dispatchers.Main) { DoSearchTask(this@MainActivity, results, query).run() }
        }
    }

    private fun showItemDetail(item: PortalClient.ItemBrief) {
        // Only attributes that are not null are listed.
        val details = buildString {
            append("SKU: ${item.sku}\n")
            item.barcode?.let { append("Barcode: $it\n") }
            item.brand?.let { append("Marca: $it\n") }
            item.category?.let { append("Categoría: $it\n") }
            item.size?.let { append("Talla: $it\n") }
            item.color?.let { append("Color: $it\n") }
        }
        AlertDialog.Builder(this)
            .setTitle(item.name)
            .setMessage(details.ifBlank { "Sin atributos adicionales" })
            .setPositiveButton("OK", null)
            .show()
    }

    // ─── Radio status / failure handling ─────────────────────────────────────

    private fun onRadioStatus(adapter: ReaderAdapter, tag: String, msg: String, isError: Boolean) {
        runOnUiThread {
            // A status posted after destruction is dropped.
            if (isDestroyed) return@runOnUiThread
            Diag.add("$tag: error=$isError msg=$msg")
            // Errors from an adapter that is not the active reader are only logged.
            if (isError && reader === adapter) {
                // The active radio failed: stop the local inventory UI and tell the operator.
                inventoryRunning = false
                renderScanIndicator(false)
                renderHomeInfo()
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Re-runs reader selection unless one is already in progress. */
    private fun reselectAfterFailure() {
        // Avoids a second probe while one is running; the running one applies its own pick.
        if (halSelecting) return
        selectReader()
    }

    // ─── Reader selection ────────────────────────────────────────────────────

    /**
     * Probes the reader HALs on a background thread and applies the pick on the
     * UI thread. Generation-guarded: a result from a superseded selection, or one
     * arriving after the activity is destroyed, is disconnected and dropped.
     */
    private fun selectReader() {
        val myGen = selectGeneration.incrementAndGet()
        // Set on the UI thread before the work is queued, so reselectAfterFailure sees it at once.
        halSelecting = true
        halSelect.execute {
            val selected = try {
                // Any throw from probing counts as no winner, so the manual fallback is applied.
                probeHals(myGen)
            } catch (t: Throwable) {
                Log.e(TAG, "selectReader", t)
                null
            }
            // Checked on the worker thread first so stale work is never posted; a stale winner is
            // disconnected here.
            if (myGen != selectGeneration.get()) {
                selected?.winner?.let { runCatching { it.disconnect() } }
                return@execute
            }
            runOnUiThread {
                // Checked again on the UI thread, because a newer selection or onDestroy may have
                // incremented the counter while the post was waiting.
                if (myGen != selectGeneration.get()) return@runOnUiThread
                halSelecting = false
                if (isDestroyed) {
                    selected?.winner?.let { runCatching { it.disconnect() } }
                    return@runOnUiThread
                }
                applyReaderPick(selected)
            }
        }
    }

    /**
     * Disconnects every HAL, then opens the candidates for the active rf_mode
     * one after another and returns the first that opens. All others are
     * disconnected. Returns null when a newer selection has started.
     */
    private fun probeHals(myGen: Int): ReaderPick? {
        if (myGen != selectGeneration.get()) return null
        // Compares Build.MANUFACTURER without regard to case.
        val isSunmi = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

        val hfMode = prefs.rfMode == "hf"
        // primary is the preferred radio for the mode and is reported back as chainwayChoice.
        val primary: ReaderAdapter = if (hfMode) chainwayHf else chainwayUhf

        val candidates = mutableListOf<ReaderAdapter>()
        // Candidate order: HF mode tries only chainwayHf; in UHF mode on a device matching the
        // manufacturer check, the order is deviceApiSerial, chainwayUhf, sunmi, uhfDemoA11y;
        // elsewhere it is chainwayUhf, deviceApiSerial, sunmi, uhfDemoA11y.
        if (hfMode) {
            candidates.add(chainwayHf)
        } else if (isSunmi) {
            // On Sunmi devices the serial device API is tried first.
            candidates.add(deviceApiSerial)
            candidates.add(primary)
            candidates.add(sunmi)
        } else {
            candidates.add(primary)
            candidates.add(deviceApiSerial)
            candidates.add(sunmi)
        }
        // The uhfdemo accessibility channel is the last UHF fallback.
        if (!hfMode) candidates.add(uhfDemoA11y)

        // Every adapter is disconnected first, so no radio from an earlier pick is still open when
        // the candidates are tried.
        val allHals: List<ReaderAdapter> = listOf(deviceApiSerial, uhfDemoA11y, chainwayUhf, chainwayHf, sunmi).also {
            for (h in it) {
                if (myGen != selectGeneration.get()) return null
                // Disconnect failures are ignored, so one adapter that fails cannot stop the
                // sweep.
                runCatching { h.disconnect() }
            }
        }

        // Open the candidates in order; the first that opens wins.
        var winner: ReaderAdapter? = null
        for (candidate in candidates) {
            if (myGen != selectGeneration.get()) return null
            // An openHal call that throws counts as not opened.
            if (runCatching { openHal(candidate) }.getOrDefault(false)) {
                winner = candidate
                break
            }
            runCatching { candidate.disconnect() }
        }
        // A second sweep over all adapters leaves only the winner connected.
        for (h in allHals) if (h !== winner) runCatching { h.disconnect() }
        // A selection can be superseded during the opens, so the winner is released instead of
        // returned.
        if (myGen != selectGeneration.get()) {
            winner?.let { runCatching { it.disconnect() } }
            return null
        }
        // serialOk and a11yOk are true only when that adapter is the winner.
        return ReaderPick(
            winner,
            winner === deviceApiSerial,
            winner === uhfDemoA11y,
            primary,
            isSunmi
        )
    }

    /** Opens a candidate HAL and returns whether it is connected. */
    private fun openHal(candidate: ReaderAdapter): Boolean {
        if (candidate is UhfDemoA11yReaderAdapter) {
            // This reader is connected first; its availability is checked afterwards.
            return candidate.connect(this) && candidate.isAvailable()
        }
        if (!candidate.isAvailable()) return false
        val up = candidate.connect(this)
        // A failed connect is followed by disconnect, so a partly opened adapter is released.
        if (!up) candidate.disconnect()
        return up
    }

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
         * Reset because the previous reader's inventory state no longer applies.
         */
        inventoryRunning = false
        usingSdkReader = winner != null
        /**
         * With no winner, the manual adapter becomes the reader and usingSdkReader stays false, so
         * the SCAN button opens sessions and the trigger only lights the indicator.
         */
        reader = winner ?: manual.also { it.connect(this) }
        /**
         * The manual callback is set whatever the winner, so typed and scanned-into-field input
         * still reaches onRead.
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
         * Capture in continuous mode starts reading with the new reader at once.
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
        // Any value other than "hf" preselects UHF.
        val checked = if (prefs.rfMode == "hf") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Modo de lectura RFID")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                prefs.rfMode = if (which == 1) "hf" else "uhf"
                // A new selection supersedes any probe still running, through the generation
                // counter.
                selectReader()
                // renderHomeInfo still shows the old reader until the new pick is applied.
                renderHomeInfo()
                Toast.makeText(this, "Modo ${if (which == 1) "HF" else "UHF"} activo", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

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
            // The keyboard is set to capitals, and the value is also upper-cased with Locale.ROOT
            // before the search starts.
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
        // The proximity callback may come off the UI thread, so it posts before painting.
        geiger.start(epc) { prox -> runOnUiThread { renderLocateState(prox) } }
        // Switching to Capture may start a continuous scan; while the locator is active,
        // renderScanIndicator leaves the button to renderLocateState.
        showSection(Section.CAPTURE)
        Toast.makeText(this, "\uD83C\uDFAF Buscando ${epc.take(16)}… aprieta el gatillo y barre", Toast.LENGTH_LONG).show()
        // Paints the searching state at once, before any hit arrives.
        renderLocateState(GeigerLocator.Proximity.NONE)
    }

    private fun stopLocating() {
        geiger.stop()
        // After stopping, the normal indicator is painted again from inventoryRunning.
        renderScanIndicator(inventoryRunning)
        Toast.makeText(this, "Localización detenida", Toast.LENGTH_SHORT).show()
    }

    private fun renderLocateState(prox: GeigerLocator.Proximity) {
        val capture = binding.sectionCapture
        // Near and very near use the active background; far and none use the idle one.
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
        // repeatCount == 0 handles only the first press of a held key; repeats fall through to
        // super.
        if (isTriggerKey(keyCode) && event != null && event.repeatCount == 0) {
            // Barcode scan takes the trigger in the search section or when a scan route override is set.
            if (barcodeReady && (currentSection == Section.SEARCH || scanRouteOverride != null)) {
                // If the optical scanner does not start, handling continues with the RFID path
                // below.
                if (barcode.startScan()) return true
            }
            // Read before the switch to Capture, which starts a continuous scan by itself.
            val wasRunning = inventoryRunning
            // Home and Search switch to Capture first, so the trigger always reads into the
            // capture panel.
            if (currentSection == Section.HOME || currentSection == Section.SEARCH) {
                showSection(Section.CAPTURE)
            }
            if (usingSdkReader) {
                // Continuous mode toggles the inventory; otherwise the trigger starts it.
                if (prefs.continuousScan) {
                    // Example: with continuous mode on and pressed from Home, showSection starts
                    // the scan, wasRunning is false, and the second startScan returns early
                    // because the inventory is already running.
                    if (wasRunning) stopScan() else startScan()
                } else {
                    // In trigger mode the press starts the inventory and onKeyUp stops it on
                    // release.
                    startScan()
                }
                // The event is consumed for SDK readers, so the system does not also handle the
                // key.
                return true
            }
            // No SDK reader: only visual feedback, the key is passed on.
            renderScanIndicator(true)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val isTrigger = isTriggerKey(keyCode)
        // Release stops the optical scan only for the adapter type the app drives directly from
        // the trigger.
        if (isTrigger && barcodeReady && barcodeDrivesTrigger
            && (currentSection == Section.SEARCH || scanRouteOverride != null)) {
            barcode.stopScan()
            return true
        }
        if (isTrigger) {
            // Trigger released: unless continuous scan is on, the session ends.
            if (usingSdkReader && !prefs.continuousScan) stopScan()
            if (usingSdkReader) return true
        }
        // For non-SDK readers the release passes to the system.
        return super.onKeyUp(keyCode, event)
    }

    /** Hardware scan-trigger keycodes. */
    private fun isTriggerKey(keyCode: Int): Boolean =
        keyCode in intArrayOf(139, 280, 293, 311, 312, 313, 522, 523, 1015)
}
