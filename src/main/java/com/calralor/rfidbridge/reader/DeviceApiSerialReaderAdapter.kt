package com.calralor.rfidbridge.reader

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * UHF por SDK **DeviceAPI** apuntado al puerto serie del propio equipo, en vez de al Bluetooth.
 *
 * La clase `DeviceAPI` se resuelve por reflexión y se prueba contra una lista de puertos serie
 * candidatos. Todo el acceso al `DeviceAPI` se serializa en un hilo `deviceapi-uhf` propio.
 */
class DeviceApiSerialReaderAdapter : ReaderAdapter {

    override val name = "DeviceAPI serial UHF"

    /**
     * Las llamadas JNI se serializan en un hilo propio.
     */
    private val sdk = SdkCallThread("deviceapi-uhf")

    private var device: Any? = null
    private var deviceClass: Class<*>? = null
    private var port: String? = null
    private var pollThread: Thread? = null

    @Volatile private var running = false
    @Volatile private var lastStatus: String? = null
    private var statusListener: ((String, Boolean) -> Unit)? = null

    override var proximityListener: ((epc: String, rssi: Int?) -> Unit)? = null
    private val dedup = SessionDedup()

    override fun isAvailable(): Boolean {
        // Without a DeviceAPI class the adapter is unavailable, whatever ports exist.
        if (resolveDeviceClass() == null) return false
        // En SUNMI el nodo puede no existir hasta encender el módulo.
        if (Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)) return true
        return CANDIDATE_PORTS.any { File(it).exists() }
    }

    override fun connect(context: Context): Boolean = sdk.call(SDK_TIMEOUT_MS, false) {
        // A previous poll thread that outlived its stop wait may still be inside a native call on
        // the old instance, so a new connect is refused rather than racing it.
        if (pollThread?.isAlive == true) {
            Log.e(TAG, "connect rechazado: el sondeo anterior sigue dentro del JNI")
            return@call false
        }
        val cls = resolveDeviceClass() ?: return@call false
        try {
            val inst = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

            // Enciende el módulo antes de intentar abrir el puerto.
            tryPowerOn(inst, cls)

            if (!openPort(inst, cls)) {
                lastStatus = explainOpenFailure()
                Log.e(TAG, lastStatus!!)
                statusListener?.invoke(lastStatus!!, true)
                tryInvoke(inst, cls, "UHFCloseAndDisconnect")
                return@call false
            }
            device = inst
            deviceClass = cls
            // No issue to report: hardwareStatus() is read as a fault whenever it is set.
            lastStatus = null
            Log.i(TAG, "conectado UHF en $port (class=${cls.name})")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "connect() falló", t)
            lastStatus = t.message
            statusListener?.invoke(t.message ?: "connect falló", true)
            false
        }
    }

    /**
     * Explica por qué no se pudo abrir ningún puerto: el equipo no expone ninguno, o sí lo
     * expone pero el sistema deniega abrirlo.
     */
    private fun explainOpenFailure(): String {
        val visible = CANDIDATE_PORTS.filter { File(it).exists() }
        return if (visible.isEmpty()) {
            "Este equipo no expone ningún puerto serie UHF (${CANDIDATE_PORTS.joinToString()}): no parece traer módulo."
        } else {
            "Módulo UHF en ${visible.joinToString()}, pero el sistema deniega abrirlo. " +
                "En SUNMI L3 es la política SELinux: sólo las apps de sistema pueden (por eso el " +
                "UHF_Demo preinstalado sí lee). Requiere la regla sepolicy del fabricante o " +
                "instalar como app de sistema. Ver android-bridge/tools/magisk-uhf-serial."
        }
    }

    /**
     * Intenta abrir cada puerto candidato en orden y guarda en [port] el primero que responde.
     */
    private fun openPort(inst: Any, cls: Class<*>): Boolean {
        for (p in CANDIDATE_PORTS) {
            // Un puerto que no existe se salta, salvo en SUNMI, donde se intenta igualmente.
            if (!File(p).exists() && !Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)) continue
            val rc = try {
                cls.getMethod("UHFOpenAndConnect", String::class.java).invoke(inst, p) as? Int
            } catch (t: Throwable) {
                Log.w(TAG, "UHFOpenAndConnect($p) excepción", t); null
            }
            Log.i(TAG, "UHFOpenAndConnect($p) -> $rc")
            // A negative code counts as failure, and so does a result that is not an Int or a
            // thrown call.
            if (rc != null && rc >= 0) {
                // Registra la versión del firmware si el SDK la ofrece.
                try {
                    val fw = cls.getMethod("UHFGetVersion").invoke(inst)
                    Log.i(TAG, "UHFGetVersion=$fw")
                } catch (t: Throwable) {
                    Log.w(TAG, "UHFGetVersion no disponible tras open", t)
                }
                port = p
                return true
            }
            // Each failed attempt is closed before the next port is tried.
            tryInvoke(inst, cls, "UHFCloseAndDisconnect")
        }
        return false
    }

    private fun tryPowerOn(inst: Any, cls: Class<*>) {
        try {
            val m = cls.getMethod("ModulePowerOn", String::class.java, Int::class.javaPrimitiveType)
            // The port is not known yet, so every candidate is powered on; an exception on one
            // skips the rest.
            CANDIDATE_PORTS.forEach { p ->
                val rc = m.invoke(inst, p, 1) as? Int
                Log.i(TAG, "ModulePowerOn($p,1)=$rc")
            }
        } catch (t: Throwable) {
            Log.d(TAG, "ModulePowerOn no disponible: ${t.message}")
        }
    }

    override fun startInventory(onRead: (TagRead) -> Unit) {
        // running is set before posting, so a stopInventory that runs before the posted task
        // clears it, and the check inside the task then skips starting the poll.
        running = true
        dedup.reset()
        sdk.post {
            if (!running) return@post
            startPoll(onRead)
        }
    }

    private fun startPoll(onRead: (TagRead) -> Unit) {
        val inst = device ?: run { running = false; statusListener?.invoke("Serial UHF no está abierto", true); return }
        val cls = deviceClass ?: run { running = false; statusListener?.invoke("Serial UHF no está abierto", true); return }
        if (!running) { running = false; statusListener?.invoke("Serial UHF no está abierto", true); return }
        // Any earlier poll thread is stopped first, so two loops never call the SDK at once; if it
        // will not end, the start is abandoned and running is cleared.
        if (!stopPollJoin()) { running = false; statusListener?.invoke("El sondeo serial anterior no terminó", true); return }
        // The poll loop calls the SDK from its own thread, not from the sdk thread; this is why
        // connect and close wait for it to end before touching the port.
        val t = Thread {
            while (running && !Thread.currentThread().isInterrupted) {
                try {
                    // Lanza una ronda de inventario y recoge lo acumulado.
                    // Según el firmware el método se llama UHFInventory o UHFInventory_EX.
                    try {
                        cls.getMethod("UHFInventory", Char::class.java, Char::class.java)
                            .invoke(inst, 0.toChar(), 0.toChar())
                    } catch (e: NoSuchMethodException) {
                        try {
                            cls.getMethod("UHFInventory_EX", Char::class.java, Char::class.java)
                                .invoke(inst, 0.toChar(), 0.toChar())
                        } catch (t2: Throwable) {
                            Log.w(TAG, "UHFInventory no disponible", t2)
                        }
                    }
                    // Any failure of UHFGetReceived falls back to UHFGetMultiDataReceived; if both
                    // fail, raw is null and nothing is emitted this round.
                    val raw: Any? = try {
                        cls.getMethod("UHFGetReceived").invoke(inst)
                    } catch (e: Throwable) {
                        try { cls.getMethod("UHFGetMultiDataReceived").invoke(inst) } catch (t: Throwable) { null }
                    }
                    parseAndEmit(raw, onRead)
                    try {
                        cls.getMethod("UHFGetRSSI").invoke(inst)
                    } catch (_: Throwable) {
                    }
                    // A 30 ms pause between rounds; an interrupt during it ends the loop.
                    Thread.sleep(30)
                } catch (_: InterruptedException) {
                    break
                } catch (t: Throwable) {
                    Log.e(TAG, "poll error", t)
                    try { Thread.sleep(50) } catch (_: InterruptedException) { break }
                }
            }
        }.apply { isDaemon = true; name = "deviceapi-uhf-poll" }
        t.start()
        pollThread = t
    }

    /**
     * Separa el acumulado del SDK en tokens, se queda con los hexadecimales de al menos
     * 8 caracteres y deduplica dentro de la sesión de sondeo.
     */
    private fun parseAndEmit(raw: Any?, onRead: (TagRead) -> Unit) {
        val s: String = when (raw) {
            null -> return
            is String -> raw
            is CharArray -> String(raw)
            is ByteArray -> String(raw, Charsets.US_ASCII)
            else -> raw.toString()
        }.trim()
        if (s.isBlank() || s == "null") return
        // For example "e200 1234abcd,xy" gives "1234ABCD"; "E200" is too short and "XY" is not
        // hex.
        s.split(',', ';', '\n', '\r', ' ', '\t')
            .map { it.trim().uppercase() }
            .filter { it.matches(Regex("^[0-9A-F]{8,}$")) }
            .forEach { epc ->
                proximityListener?.invoke(epc, null)
                // The proximity listener sees every sighting, repeats included; only the first
                // sighting of an EPC in a session reaches onRead.
                if (!dedup.admit(epc)) return@forEach
                onRead(TagRead(epc = epc, rssi = null))
            }
    }

    override fun inventoryStarted(): Boolean = running

    override fun stopInventory() {
        // Cleared at once, so the poll loop leaves on its next check even before the posted stop
        // runs.
        running = false
        sdk.post { stopPollOnSdk() }
    }

    private fun stopPollOnSdk() {
        if (!stopPollJoin()) return
        val inst = device ?: return
        val cls = deviceClass ?: return
        tryInvoke(inst, cls, "UHFStopGet")
    }

    override fun disconnect() {
        running = false
        sdk.call(SDK_TIMEOUT_MS, Unit) { closePort() }
    }

    /** Cierra el puerto y termina el hilo dedicado al SDK. */
    fun release() {
        running = false
        sdk.post { closePort() }
        sdk.quitSafely()
    }

    private fun closePort() {
        // If the poll thread will not stop, the port stays open and the fields are kept, so a
        // later close can try again.
        if (!stopPollJoin()) return
        val inst = device
        val cls = deviceClass
        if (inst != null && cls != null) {
            tryInvoke(inst, cls, "UHFStopGet")
            tryInvoke(inst, cls, "UHFCloseAndDisconnect")
            // Apaga el módulo si el SDK lo permite.
            try {
                // Powers off the opened port, or the first candidate when none was recorded.
                cls.getMethod("ModulePowerOff", String::class.java, Int::class.javaPrimitiveType)
                    .invoke(inst, port ?: "/dev/ttyS1", 1)
            } catch (_: Throwable) { }
        }
        device = null
        deviceClass = null
        port = null
    }

    private fun stopPollJoin(): Boolean {
        val t = pollThread
        t?.interrupt()
        // The poll thread never joins itself.
        if (t != null && t !== Thread.currentThread()) {
            try {
                t.join(STOP_JOIN_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that join consumed.
                Thread.currentThread().interrupt()
            }
        }
        // pollThread is kept while the thread lives, so connect keeps refusing and later stops
        // retry the join.
        if (t != null && t.isAlive) {
            Log.e(TAG, "sondeo JNI sigue activo tras ${STOP_JOIN_MS}ms; no se cierra el puerto")
            return false
        }
        pollThread = null
        return true
    }

    override fun hardwareStatus(): String? = lastStatus

    override fun setStatusListener(listener: ((message: String, warning: Boolean) -> Unit)?) {
        statusListener = listener
    }

    // ---- helpers ----

    private fun resolveDeviceClass(): Class<*>? {
        for (cn in DEVICEAPI_CLASSES) {
            // The first class that loads wins, so list order sets precedence.
            try { return Class.forName(cn) } catch (_: Throwable) { /* siguiente */ }
        }
        return null
    }

    private fun tryInvoke(inst: Any, cls: Class<*>, method: String) {
        try { cls.getMethod(method).invoke(inst) } catch (e: Throwable) { Log.d(TAG, "$method: ${e.message}") }
    }

    companion object {
        private const val TAG = "DeviceApiSerial"

        /** Cota de las llamadas a la JNI del SDK. */
        private const val SDK_TIMEOUT_MS = 8_000L

        /** Espera máxima al hilo de sondeo al detenerlo. */
        private const val STOP_JOIN_MS = 3_000L

        /** Puertos serie candidatos, en orden de tanteo. */
        private val CANDIDATE_PORTS = listOf(
            "/dev/ttyS1",
            "/dev/ttyS0",
            "/dev/ttyS2",
            "/dev/ttyS3",
            "/dev/ttyMT1",
            "/dev/ttyUHF0",
            "/dev/ttyUHF1",
        )

        /** Clases DeviceAPI conocidas, en orden de búsqueda. */
        private val DEVICEAPI_CLASSES = listOf(
            "com.rscja.team.mtk.deviceapi.DeviceAPI",
            "com.rscja.team.qcom.deviceapi.DeviceAPI",
        )
    }
}
