package com.calralor.rfidbridge

import android.media.ToneGenerator
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.net.VerifyClient
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.reader.BarcodeAdapter
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.NfcReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.ScanEvent
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import com.calralor.rfidbridge.sync.OfflineQueueDb
import com.calralor.rfidbridge.sync.SyncWorker
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Main screen activity. It holds the shared state for the scanning, receiving,
 * verification and search sections, creates the background HAL selection
 * executor and the lazily built offline queue database.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val KEY_SECTION = "seccion_visible"
        private const val REQ_POST_NOTIFICATIONS = 4201
    }

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Same rule as the binding: reading before assignment throws.
     */
    internal lateinit var prefs: AppPrefs
    internal var portalClient: PortalClient? = null

    /**
     * Same rule as the binding: reading before assignment throws.
     */
    private lateinit var sessionManager: InventorySessionManager
    private var bridgeClient: BridgeClient? = null
    private var rentalClient: RentalClient? = null
    internal var receivingClient: ReceivingClient? = null
    private var verifyClient: VerifyClient? = null
    private var queue: ReadQueue? = null
    private var coordinator: BridgeCoordinator? = null

    private var chainwayHf: ChainwayHfReaderAdapter? = null
    private var barcode: BarcodeAdapter? = null
    private var manual: ManualReaderAdapter? = null
    private var nfc: NfcReaderAdapter? = null
    private var syncWorker: SyncWorker? = null
    private val geiger = GeigerLocator()

    private var reader: ReaderAdapter? = null
    private var usingSdkReader = false
    private var barcodeDrivesTrigger = false
    private var barcodeReady = false
    internal var currentSession: InventorySession? = null
    private var inventoryRunning = false
    private var lastPending = 0

    private var currentSection = Section.HOME

    internal var areaList: List<PortalClient.LocationBrief> = emptyList()
    private var currentArea = ""

    private var chainwayUhf: ChainwayReaderAdapter? = null
    private var uhfDemoA11y: UhfDemoA11yReaderAdapter? = null
    private var sunmi: SunmiReaderAdapter? = null
    private var deviceApiSerial: DeviceApiSerialReaderAdapter? = null
    private var a11yHintShown = false
    // Hilo único (daemon) para elegir el lector fuera del hilo principal.
    private val halSelect = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hal-select").apply { isDaemon = true }
    }
    /**
     * Volatile so a value written on one thread, such as the hal-select worker, is seen at once by
     * the main thread without a lock.
     */
    @Volatile private var halSelecting = false
    /**
     * Atomic so the main thread and the hal-select worker can both read and bump it without
     * locking, and each bump yields a distinct value.
     */
    private val selectGeneration = AtomicInteger()

    /** Base local de la cola offline, creada recién al primer uso. */
    private val offlineDb by lazy { OfflineQueueDb(this) }

    internal val recent = ArrayDeque<String>()

    // ─── Recibo ───────────────────────────────────────────────────────
    private var receiveLogAdapter: ArrayAdapter<String>? = null
    internal var receipts: List<ReceivingClient.ReceiptBrief> = emptyList()
    private val receiveLog = mutableListOf<String>()
    internal var receivedCount = 0
    internal var duplicatedCount = 0

    // ─── Búsqueda ─────────────────────────────────────────────────────
    internal var searchAdapter: ArrayAdapter<String>? = null
    internal var searchResults: List<PortalClient.ItemBrief> = emptyList()

    // ─── Inventario ───────────────────────────────────────────────────
    internal var captureCount = 0
    // Dónde rutear los ScanEvents de los lectores. null = comportamiento
    // normal de sección.
    private var scanRouteOverride: ((ScanEvent) -> Unit)? = null

    // ─── Verificación ─────────────────────────────────────────────────
    internal var verifyDocs: List<VerifyClient.DocBrief> = emptyList()
    private var verifyDoc: VerifyClient.DocBrief? = null
    internal var verifyExpected: Map<String, String> = emptyMap()
    /**
     * A linked set ignores repeat adds and keeps the order of first insertion, so a value read
     * twice is held once, at its first position.
     */
    internal val verifySeen = linkedSetOf<String>()
    /**
     * Same rule as the seen set: duplicates collapse and first-insertion order is kept.
     */
    internal val verifyExtras = linkedSetOf<String>()
    internal var verifyStartTs = 0L
    internal var verifyReady = false
    internal var verifyDone = false
    internal var verifySubmitting = false
    // Marca la última carga de verificación.
    internal var verifyGeneration = 0
    private var verifyTone: ToneGenerator? = null
}
