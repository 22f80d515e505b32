package com.calralor.rfidbridge

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.net.ReceivingClient
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.net.VerifyClient
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ManualReaderAdapter
import com.calralor.rfidbridge.reader.NfcReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import com.calralor.rfidbridge.sync.SyncWorker

/**
 * Main screen: wires the readers, HTTP clients and sync worker, and restores the chosen area and
 * visible section after recreation.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding
    private lateinit var queue: ReadQueue
    private lateinit var bridgeClient: BridgeClient
    private lateinit var coordinator: BridgeCoordinator
    internal lateinit var receivingClient: ReceivingClient
    private lateinit var verifyClient: VerifyClient
    internal lateinit var portalClient: PortalClient
    private lateinit var rentalClient: RentalClient
    private lateinit var reader: ReaderAdapter
    /** Captura manual (teclado/escáner). */
    private lateinit var manual: ManualReaderAdapter
    /** Lector UHF del SDK Chainway. */
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    /** Lector HF del SDK Chainway. */
    private lateinit var chainwayHf: ChainwayHfReaderAdapter
    /** Lector por puerto serial vía Device-API. */
    private lateinit var deviceApiSerial: DeviceApiSerialReaderAdapter
    /** Lector de Sunmi. */
    private lateinit var sunmi: SunmiReaderAdapter
    /** Lector UHF por Accessibility. */
    private lateinit var uhfDemoA11y: UhfDemoA11yReaderAdapter
    /** Lector por NFC; null si el equipo no lo trae. */
    private var nfc: NfcReaderAdapter? = null
    internal lateinit var prefs: AppPrefs
    private var inventoryRunning = false
    private lateinit var syncWorker: SyncWorker
    private lateinit var sessionManager: InventorySessionManager
    /** Sesión abierta que se reanudó; null si no hay. */
    internal var currentSession: InventorySession? = null

    /**
     * Names are saved as strings under KEY_SECCION_VISIBLE, so renaming a constant makes a saved
     * value fail valueOf and the screen stays on HOME.
     */
    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }

    private val geiger = GeigerLocator()
    /** Área seleccionada para capturar. */
    private var currentArea: String? = null

    companion object {
        private const val KEY_CAPTURE_AREA = "capture_area"
        private const val KEY_SECCION_VISIBLE = "seccion_visible"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CrashLog.maybeShow(this)

        prefs = AppPrefs(this)
        queue = (application as BridgeApp).queue
        bridgeClient = (application as BridgeApp).bridgeClient
        // These come from the application, so they outlive the activity; each new activity
        // replaces the coordinator's onStatus callback.
        coordinator = (application as BridgeApp).coordinator
        // El estado del coordinador se pinta en el hilo de UI.
        coordinator.onStatus = { st ->
            runOnUiThread { renderStatus(st) }
        }
        maybeRequestNotificationPermission()
        BridgeService.start(this)
        // Lectores: captura manual y Chainway (UHF y HF).
        manual = ManualReaderAdapter()
        // The power is read through a lambda, so a changed uhfPower setting applies without
        // rebuilding the adapter.
        chainwayUhf = ChainwayReaderAdapter(powerProvider = { prefs.uhfPower })
        chainwayHf = ChainwayHfReaderAdapter()
        chainwayUhf.statusListener = { s, isError -> onRadioStatus(chainwayUhf, "uhf", s, isError) }
        chainwayHf.statusListener = { s, isError -> onRadioStatus(chainwayHf, "hf", s, isError) }
        // Lector serial vía Device-API.
        deviceApiSerial = DeviceApiSerialReaderAdapter()
        deviceApiSerial.statusListener = { s, isError ->
            runOnUiThread {
                Diag.add("deviceApiStatus: error=$isError msg=$s")
                if (isError) {
                    // A serial reader error stops inventory, so the flag, scan indicator and home
                    // info must be reset together.
                    inventoryRunning = false
                    renderScanIndicator(false)
                    renderHomeInfo()
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Sunmi: si el lector no es soportado y es el activo, se elige otro.
        sunmi = SunmiReaderAdapter(applicationContext)
        sunmi.statusListener = { s, isError ->
            runOnUiThread {
                Diag.add("sunmiStatus: error=$isError msg=$s")
                if (isError) {
                    inventoryRunning = false
                    renderScanIndicator(false)
                    // Another reader is chosen only when Sunmi is both unsupported and the active
                    // reader; otherwise the current choice stays.
                    if (sunmi.isUnsupported && reader === sunmi) reselectAfterFailure()
                    renderHomeInfo()
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Lector UHF por Accessibility.
        uhfDemoA11y = UhfDemoA11yReaderAdapter()
        uhfDemoA11y.statusListener = { s, isError ->
            runOnUiThread {
                Diag.add("a11yStatus: error=$isError msg=$s")
                // Unlike the other readers, success messages are also toasted, briefly. Only
                // errors refresh the home info, and inventoryRunning is left as it is.
                Toast.makeText(this, s, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                if (isError) renderHomeInfo()
            }
        }

        // Elige el lector activo.
        selectReader()
        // Lector por NFC: se registra solo si el equipo lo trae.
        val nfcAdapter = NfcReaderAdapter(this)
        // If NFC is missing, nfc stays null and the safe call below skips it.
        if (nfcAdapter.isAvailable) nfc = nfcAdapter
        // Todos los lectores reportan la proximidad al localizador geiger.
        val proximity: (String, Int?) -> Unit = { epc, ms -> geiger.onProximity(epc, ms) }
        manual.proximityListener = proximity
        chainwayUhf.proximityListener = proximity
        chainwayHf.proximityListener = proximity
        deviceApiSerial.proximityListener = proximity
        sunmi.proximityListener = proximity
        uhfDemoA11y.proximityListener = proximity
        nfc?.proximityListener = proximity
        sessionManager = (application as BridgeApp).sessionManager
        // Se reanuda la sesión activa solo si sigue abierta.
        currentSession = sessionManager.activeSession()?.takeIf(InventorySession::isOpen)
        // The providers are lambdas, so a changed server URL, key or session token applies on the
        // next request without rebuilding the clients.
        receivingClient = ReceivingClient(
            serverUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            bearerProvider = { prefs.sessionToken }
        )
        verifyClient = VerifyClient(
            serverUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            bearerProvider = { prefs.sessionToken }
        )
        // Unlike the other clients, PortalClient is given no API key provider, only the bearer
        // token.
        portalClient = PortalClient(
            serverUrlProvider = { prefs.serverUrl },
            bearerProvider = { prefs.sessionToken }
        )
        rentalClient = RentalClient(
            serverUrlProvider = { prefs.serverUrl },
            apiKeyProvider = { prefs.apiKey },
            bearerProvider = { prefs.sessionToken }
        )

        setupBottomNav()
        setupHome()
        setupCapture()
        // Restaura el área elegida tras rotación/recreate.
        savedInstanceState?.getString(KEY_CAPTURE_AREA)?.let {
            currentArea = it
            renderAreaChip()
        }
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
        syncWorker.callback = { }
        // Paints the current status right away instead of waiting for the next onStatus callback.
        renderStatus(coordinator.currentStatus())
        (application as BridgeApp).sessionManager.storageError?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        syncWorker.start()
        updateBattery()
        // Valida el token de sesión en segundo plano.
        validateSessionInBackground()
    }
}
