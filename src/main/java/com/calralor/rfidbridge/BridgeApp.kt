package com.calralor.rfidbridge

import android.app.Application
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.net.TlsCompat
import com.calralor.rfidbridge.queue.ReadQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BridgeApp : Application() {

    lateinit var prefs: AppPrefs
        private set
    lateinit var queue: ReadQueue
        private set
    lateinit var bridgeClient: BridgeClient
        private set
    lateinit var sessionManager: InventorySessionManager
        private set
    lateinit var coordinator: BridgeCoordinator
        private set

    // Scope de vida del proceso para la cola + sync, independiente de la Activity.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Mutex para serializar capture-and-persist
    private val captureMutex = Mutex()

    override fun onCreate() {
        super.onCreate()
        // Instalar el reporte de cuelgues AL INICIO (antes que cualquier componente que
        // pueda fallar) para que un crash en onCreate también quede registrado.
        CrashLog.install(this)
        try {
            TlsCompat.install(this)

            prefs = AppPrefs(this)
            queue = ReadQueue(this)
            sessionManager = InventorySessionManager(this)
            // The lambdas read prefs on every request, so a changed server URL, API key or session
            // token applies without rebuilding the client.
            bridgeClient = BridgeClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken })
            coordinator = BridgeCoordinator(
                context = this,
                prefs = prefs,
                queue = queue,
                client = bridgeClient,
                scope = appScope,
                rentalClient = RentalClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken }),
            )
        } catch (t: Throwable) {
            // Registrar el fallo de inicialización y volver a lanzarlo.
            CrashLog.record(this, Thread.currentThread(), t)
            // Rethrown so the process still fails to start. The handler installed above will
            // usually record the same error again, overwriting the file.
            throw t
        }
    }

    /**
     * Encola una lectura bajo mutex. El callback recibe (ok, mensaje de error o aviso).
     * Corre en appScope.
     */
    fun storeCapture(item: ReadItem, sessionId: String?, done: (Boolean, String?) -> Unit) {
        // done runs on an IO thread, not the main thread. UI work in the callback must be posted
        // by the caller.
        appScope.launch {
            // Concurrent captures run one at a time through ingest, the session append and the
            // status refresh. Every path below calls done exactly once.
            captureMutex.withLock {
                val queued = try {
                    coordinator.ingest(item)
                } catch (e: Exception) {
                    done(false, e.message ?: "Error de almacenamiento")
                    return@withLock
                }
                // false means the read was not queued. queue.storageError gives the reason when it
                // has one.
                if (!queued) {
                    done(false, queue.storageError ?: "No se pudo encolar la lectura")
                    return@withLock
                }
                // La lectura ya quedó encolada: un fallo posterior solo se informa como aviso.
                val warning = try {
                    // Anexar también al log de la sesión
                    val sessionError = sessionId?.let { sessionManager.appendReads(it, listOf(item), true) }
                    coordinator.refreshStatus()
                    sessionError
                } catch (e: Exception) {
                    e.message ?: "Error de almacenamiento"
                }
                done(true, warning)
            }
        }
    }
}
