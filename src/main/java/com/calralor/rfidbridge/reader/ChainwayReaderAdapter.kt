package com.calralor.rfidbridge.reader

import android.content.Context
import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Adaptador del lector UHF Chainway (clase `com.rscja.deviceapi.RFIDWithUHFUART`)
 * accedido por **reflexión**: si la clase no existe, [isAvailable] es `false`.
 *
 * Flujo: getInstance() → init(context) (o init()) → setPower(dbm)
 *   → setInventoryCallback(cb) → startInventoryTag() → ... → stopInventory() → free()
 *
 * Modo de recepción:
 *  1) REGISTRADO (`setInventoryCallback(cb)`, con un dynamic Proxy de la interfaz
 *     `IUHFInventoryCallback`): el lector empuja cada tarjeta al callback.
 *  2) DE RESPALDO (`readTagFromBuffer()` en hilo de sondeo): usado si el registro del
 *     callback falla.
 */
class ChainwayReaderAdapter(
    /** Potencia deseada en dBm; se limita a 5..30. */
    private val powerDbm: () -> Int = { 30 },
) : ReaderAdapter {

    override val name = "Chainway UHF"

    /** Potencia reportada por el módulo (getPower) tras aplicarla. */
    var modulePowerDbm: Int? = null
        private set

    override fun isAvailable(): Boolean = readerClass != null

    private val sdk = SdkCallThread("chainway-uhf")

    private val dedup = SessionDedup()

    private val readerClass: Class<*>? by lazy {
        try { Class.forName("com.rscja.deviceapi.RFIDWithUHFUART") }
        catch (_: Throwable) { null }
    }

    private var reader: Any? = null
    private var pollThread: Thread? = null
    @Volatile private var running = false

    // If the SDK thread does not answer within SDK_TIMEOUT_MS, false is returned.
    override fun connect(context: Context): Boolean = sdk.call(SDK_TIMEOUT_MS, fallback = false) {
        connectOnSdk(context)
    }

    private fun connectOnSdk(context: Context): Boolean {
        // A poll thread still alive is blocked in the native read on the old instance, so
        // reconnecting now would share the reader with it.
        if (pollThread?.isAlive == true) {
            Log.e(TAG, "connect rechazado: el sondeo anterior sigue dentro del JNI")
            return false
        }
        val cls = readerClass ?: return false
        return try {
            val instance = cls.getMethod("getInstance").invoke(null)
                ?: return false
            val ok = try {
                cls.getMethod("init", Context::class.java).invoke(instance, context) as? Boolean
            } catch (_: NoSuchMethodException) {
                // firma sin context: init()
                (cls.getMethod("init").invoke(instance) as? Boolean)
            } ?: true
            reader = instance
            applyPower(instance, cls)
            ok
        } catch (t: Throwable) {
            Log.e(TAG, "connect() falló", t); false
        }
    }

    /** Aplica la potencia configurada (limitada a 5..30 dBm) y lee la que
     *  reporta el módulo en [modulePowerDbm]. */
    private fun applyPower(instance: Any, cls: Class<*>) {
        // For example, 40 becomes 30 and 0 becomes 5.
        val dbm = powerDbm().coerceIn(5, 30)
        try {
            val ok = cls.getMethod("setPower", Int::class.javaPrimitiveType)
                .invoke(instance, dbm)
            Log.i(TAG, "setPower($dbm) -> $ok")
        } catch (t: Throwable) {
            Log.w(TAG, "setPower($dbm) no disponible", t)
        }
        try {
            val value = cls.getMethod("getPower").invoke(instance)
            // Int, any other Number, or text are accepted: " 30 " gives 30, and anything
            // unparseable gives null.
            modulePowerDbm = when (value) {
                is Int -> value
                is Number -> value.toInt()
                else -> value?.toString()?.trim()?.toIntOrNull()
            }
            Log.i(TAG, "getPower tras setPower($dbm) = $value")
        } catch (t: Throwable) { Log.w(TAG, "getPower no disponible", t) }
    }

    override fun startInventory(onRead: (TagRead) -> Unit) {
        running = true
        // Each session starts with an empty filter, so previously seen EPCs are reported again.
        dedup.reset()
        sdk.post {
            // A stopInventory() that runs before this task sets running to false, so the radio is
            // never started.
            if (running) startOnSdk(onRead)
        }
    }

    private fun startOnSdk(onRead: (TagRead) -> Unit) {
        if (!running) return
        val r = reader
        val cls = readerClass
        if (r == null || cls == null) {
            running = false
            notifyStatus("Lector UHF no está abierto", true)
            return
        }
        // The old poll thread must be gone before the radio restarts, or two loops would read the
        // same buffer.
        if (!stopPollJoin()) {
            running = false
            notifyStatus("El sondeo UHF anterior no terminó; no se reinició la radio", true)
            return
        }
        val registered = tryRegisterCallback(r, cls, onRead)
        try {
            val result = cls.getMethod("startInventoryTag").invoke(r)
            // Only an explicit false fails; null or a non-Boolean result counts as started.
            if (result == false) {
                running = false
                notifyStatus("startInventoryTag devolvió false", true)
                return
            }
        } catch (t: Throwable) {
            running = false
            Log.e(TAG, "startInventoryTag() falló", t)
            notifyStatus("No se pudo iniciar el inventario UHF", true)
            return
        }
        // Polling starts only after startInventoryTag succeeds and only if the callback could not
        // be registered.
        if (!registered) startPollingFallback(r, cls, onRead)
    }

    /** Intenta el callback oficial; devuelve true si quedó registrado. */
    private fun tryRegisterCallback(r: Any, cls: Class<*>, onRead: (TagRead) -> Unit): Boolean {
        return try {
            val ifCls = Class.forName("com.rscja.deviceapi.interfaces.IUHFInventoryCallback")
            val handler = InvocationHandler { _, method, args ->
                if (method.name == "callback" && args != null && args.isNotEmpty()) {
                    emitFromTagInfo(args[0], onRead)
                }
                // The callback returns nothing, so null is returned.
                null // callback(): resultado ignorado
            }
            val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(ifCls), handler)
            cls.getMethod("setInventoryCallback", ifCls).invoke(r, proxy)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setInventoryCallback no disponible, uso sondeo de buffer", t)
            false
        }
    }

    /** Respaldo: sondea readTagFromBuffer() en un hilo dedicado.
     *  Tras interrupt() el bucle termina; stopPollJoin espera a que el hilo
     *  salga ANTES de que se llame al stopInventory() del SDK. */
    private fun startPollingFallback(r: Any, cls: Class<*>, onRead: (TagRead) -> Unit) {
        val read = cls.getMethod("readTagFromBuffer")
        running = true
        val t = Thread {
            while (running && !Thread.currentThread().isInterrupted) {
                try {
                    val info = read.invoke(r)
                    // A 5 ms pause on an empty buffer avoids a busy spin.
                    if (info == null) Thread.sleep(5) else emitFromTagInfo(info, onRead)
                } catch (_: InterruptedException) {
                    break
                } catch (t: Throwable) {
                    Log.e(TAG, "poll error", t)
                    try { Thread.sleep(20) } catch (_: InterruptedException) { break }
                }
            }
        }.apply { isDaemon = true; name = "chainway-uhf-poll" }
        t.start()
        pollThread = t
    }

    /**
     * Extrae EPC (getEPC), RSSI (getRssi) y antena (getAnt) a un TagRead y lo notifica
     * tras el filtro de sesión. El RSSI positivo se convierte a convención negativa.
     */
    private fun emitFromTagInfo(info: Any, onRead: (TagRead) -> Unit) {
        // Reads that arrive after a stop are dropped.
        if (!running) return
        // Trimmed and uppercased so the session filter treats " e2ab" and "E2AB" as the same tag.
        val epc = invokeString(info, "getEPC")?.trim()?.uppercase()
        if (epc.isNullOrBlank()) return
        val rssi = invokeString(info, "getRssi")?.let { parseRssi(it) }
        // El aviso de proximidad se emite en cada lectura, antes del filtro de sesión.
        proximityListener?.invoke(epc, rssi)
        if (!dedup.admit(epc)) return
        val ant = invokeString(info, "getAnt")?.trim()?.toIntOrNull()
        onRead(TagRead(epc, rssi, ant))
    }

    override fun inventoryStarted(): Boolean = running

    override fun stopInventory() {
        running = false
        sdk.post { stopOnSdk() }
    }

    /**
     * Llama a stopInventory() del SDK solo si el hilo de sondeo terminó; si sigue
     * dentro del JNI no se toca el lector.
     */
    private fun stopOnSdk() {
        // If the poll thread is stuck, the SDK stopInventory() is not called at all.
        if (!stopPollJoin()) return
        val r = reader ?: return // sin sesión abierta: no hay nada que detener
        try { readerClass?.getMethod("stopInventory")?.invoke(r) } catch (t: Throwable) {
            Log.e(TAG, "stopInventory() falló", t)
        }
    }

    override fun disconnect() {
        running = false
        // Blocks for up to SDK_TIMEOUT_MS while the reader is freed.
        sdk.call(SDK_TIMEOUT_MS, Unit) { freeIfIdle() }
    }

    /** Libera el lector de forma asíncrona y cierra el hilo del SDK. */
    fun release() {
        running = false
        sdk.post { freeIfIdle() }
        // The free task is queued before the quit.
        sdk.quitSafely()
    }

    private fun freeIfIdle() {
        if (!stopPollJoin()) return
        val r = reader ?: return // idempotente: un disconnect() repetido no re-libera
        try { readerClass?.getMethod("stopInventory")?.invoke(r) } catch (_: Throwable) {}
        try { readerClass?.getMethod("free")?.invoke(r) } catch (_: Throwable) {}
        reader = null
    }

    /** Interrumpe el hilo de polling y, si es un hilo distinto, espera breve a que
     *  salga del read en vuelo. Devuelve true cuando es seguro llamar a stopInventory,
     *  false si el hilo sigue vivo dentro del JNI. */
    private fun stopPollJoin(): Boolean {
        val t = pollThread
        t?.interrupt()
        // Joining the current thread would wait the full POLL_JOIN_MS for itself to end, so only a
        // different thread is awaited.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(POLL_JOIN_MS)
            } catch (_: InterruptedException) {
                // Restore the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt()
            }
        }
        // interrupt() does not end a blocked native call, so the thread can outlive the join.
        if (t != null && t.isAlive) {
            Log.e(TAG, "sondeo JNI sigue activo tras ${POLL_JOIN_MS}ms; no se llama free()")
            return false
        }
        // Cleared only once the thread is dead, so a later stop or connect checks it again.
        pollThread = null
        return true
    }

    // --- Avisos de estado -------------------------------------------------------

    private var statusListener: ((message: String, attention: Boolean) -> Unit)? = null

    override var proximityListener: ((String, Int?) -> Unit)? = null

    override fun setStatusListener(listener: ((String, Boolean) -> Unit)?) {
        statusListener = listener
    }

    private fun notifyStatus(message: String, attention: Boolean) {
        statusListener?.invoke(message, attention)
    }

    // --- helpers -----------------------------------------------------------------

    private fun invokeString(target: Any, method: String): String? = try {
        target.javaClass.getMethod(method).invoke(target)?.toString()
    } catch (_: Throwable) {
        null
    }

    private fun parseRssi(raw: String): Int? {
        // The fraction is cut toward zero: "-65.7" gives -65, "65" gives -65, and "abc" gives
        // null.
        val v = raw.trim().toDoubleOrNull()?.toInt() ?: return null
        // un RSSI positivo se convierte a dBm negativo
        return if (v > 0) -v else v
    }

    companion object {
        private const val TAG = "ChainwayReader"
        // Espera máxima a que el hilo de sondeo termine.
        private const val POLL_JOIN_MS = 3_000L
        // Plazo máximo de las llamadas síncronas al hilo del SDK.
        private const val SDK_TIMEOUT_MS = 8_000L
    }
}
