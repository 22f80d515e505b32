/*
 * Drives a SUNMI UHF reader through RFIDManager and ReaderCall, sending every SDK call through one
 * background HandlerThread. connect posts the service bind, and startInventory clears the dedup
 * session, sets running and polls until the helper appears; it then registers the callback and
 * starts a repeating real-time inventory. Tag reports go first, unfiltered, to the proximity
 * listener, and only EPCs admitted by the dedup reach the onRead callback. Successes and failures
 * of the inventory command reissue it until it is stopped, the failure cap is hit or a permanent
 * UHF error is seen. The volatile flags running, permanentFail and unsupported are shared between
 * the caller threads and the SDK thread.
 */
package com.calralor.rfidbridge.reader

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.sunmi.rfid.RFIDManager
import com.sunmi.rfid.ReaderCall
import com.sunmi.rfid.entity.DataParameter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SUNMI UHF vía RFIDManager + ReaderCall.
 *
 * Los handlers de la SDK corren en un Handler propio (background), no en el
 * main thread. Los callbacks se guardan como campos @Volatile.
 */
class SunmiReaderAdapter(
    private val appContext: Context
) : ReaderAdapter {

    override val name: String = "SUNMI UHF"

    /**
     * Started at construction and quit only by release(); connect, start, stop and reissue work is
     * posted here.
     */
    private val sdkThread: HandlerThread = HandlerThread("sunmi-rfid").also { it.start() }
    private val sdk = Handler(sdkThread.looper)

    /**
     * Gates callbacks and reissues. It is cleared by stopInventory, disconnect, the failure cap,
     * the start-retry limit and markPermanentFail.
     */
    @Volatile
    private var running = false
    @Volatile
    private var unsupported = false
    /**
     * Counts inventory failures reported by the SDK. Any tag read or success resets it, so only a
     * run of failures with nothing read in between reaches the cap.
     */
    @Volatile
    private var reissues = 0

    companion object {
        private const val TAG = "SunmiReader"
        /**
         * 0xFF as a signed byte is -1.
         */
        private const val REPEAT: Byte = 0xFF.toByte()
        private const val DISCONNECT_WAIT_MS = 3_000L
        /**
         * With a 150 ms delay, 20 retries give the helper roughly 3 seconds to appear after
         * startInventory.
         */
        private const val MAX_START_RETRIES = 20
        private const val START_RETRY_MS = 150L
        /**
         * The counter is incremented before the check, so the 13th counted failure in a row stops
         * the inventory.
         */
        private const val MAX_REISSUES = 12
        private const val FEATURE_UHF = "sunmi.hardware.rfid.us"
        private const val SCANNER_PKG = "com.sunmi.scanner"

        // Byte con signo: 0x89 sale como -119.
        private const val CMD_REAL_TIME_INVENTORY: Byte = 137.toByte()

        /**
         * Lowercases the message and matches substrings, so "Device Doesn't Support UHF" returns
         * true. A null or blank message returns false.
         */
        fun isPermanentUhfError(msg: String?): Boolean {
            if (msg.isNullOrBlank()) return false
            val m = msg.lowercase()
            return m.contains("doesn't support uhf") ||
                m.contains("does not support uhf") ||
                m.contains("isn't support uhf") ||
                m.contains("isnt support uhf") ||
                m.contains("not support uhf") ||
                m.contains("sin módulo uhf") ||
                m.contains("no es compatible con uhf") ||
                m.contains("no soporta uhf") ||
                m.contains("service is not supported")
        }
    }
    /**
     * Admits each EPC at most once per session and is reset by every startInventory.
     */
    private val dedup = SessionDedup()

    @Volatile
    private var lastStatus: String? = null
    /**
     * Every shown call passes true as the second argument, together with an error or status
     * message.
     */
    private var statusListener: ((String, Boolean) -> Unit)? = null

    // state: 1 y 2 traen un tag leído
    private val readerCall = object : ReaderCall() {
        override fun onTag(cmd: Byte, state: Byte, tag: DataParameter) {
            if (!running) return
            // Reports whose state is other than 1 or 2 are dropped before any parsing.
            if (state != 1.toByte() && state != 2.toByte()) return

            // Trimming and uppercasing let " e200ab" and "E200AB" count as the same tag for dedup.
            val epc = tag.getString("tag_epc")?.trim()?.uppercase().orEmpty()
            if (epc.isBlank()) return

            val rssi = tag.getString("tag_rssi")?.let(::parseRssi)
            reissues = 0

            // Proximidad: TODAS las lecturas (sin dedup) alimentan el radar.
            proximityListener?.invoke(epc, rssi)

            if (!dedup.admit(epc)) return

            onReadCb?.invoke(TagRead(epc = epc, rssi = rssi, antenna = parseAntenna(tag)))
        }

        // Reissues the repeating inventory each time it completes, which keeps the scan continuous
        // while running is set.
        override fun onSuccess(cmd: Byte, params: DataParameter?) {
            if (!running || permanentFail || cmd != CMD_REAL_TIME_INVENTORY) return
            reissues = 0
            reissueInventory()
        }

        // The permanent-error check comes before the running check, so a permanent error is
        // recorded even after a stop.
        override fun onFiled(cmd: Byte, state: Byte, msg: String?) {
            Log.w(TAG, "onFiled cmd=$cmd state=$state msg=$msg")
            // No re-emitir inventarios: si el firmware no sirve UHF, notificar y parar.
            if (isPermanentUhfError(msg)) {
                markPermanentFail(msg ?: "UHF no soportado en este equipo")
                return
            }
            if (!running || permanentFail || cmd != CMD_REAL_TIME_INVENTORY) return
            reissueInventory(countFailure = true)
        }
    }

    /**
     * The cap is checked before posting. The posted block then checks running and permanentFail
     * again, because a stop or a failure can happen between the post and its execution.
     */
    private fun reissueInventory(countFailure: Boolean = false) {
        if (countFailure) {
            reissues++
            if (reissues > MAX_REISSUES) {
                running = false
                lastStatus = "El lector falló $MAX_REISSUES veces. Vuelve a intentar el inventario."
                statusListener?.invoke(lastStatus!!, true)
                return
            }
        }
        sdk.post {
            if (!running || permanentFail) return@post
            try {
                // If the helper is missing, the reissue is skipped and no error is reported.
                val h = RFIDManager.getInstance().helper ?: return@post
                h.realTimeInventory(REPEAT)
            } catch (e: Throwable) {
                Log.e(TAG, "reissue inventory falló", e)
                if (isPermanentUhfError(e.message)) {
                    markPermanentFail(e.message ?: "error UHF")
                }
            }
        }
    }

    @Volatile
    private var permanentFail = false

    /** Fallo UHF definitivo (no reintentar más). */
    private fun markPermanentFail(msg: String) {
        permanentFail = true
        // unsupported is never cleared in this class, so from here on isAvailable returns false
        // and connect refuses for the life of this instance.
        unsupported = true
        running = false
        lastStatus = msg
        Log.e(TAG, "UHF permanente: $msg")
        try {
            // Unregistering stops any further onTag or onFiled calls from reaching this adapter.
            RFIDManager.getInstance().helper?.unregisterReaderCall()
        } catch (_: Throwable) {
        }
        statusListener?.invoke(msg, true)
    }

    // Callbacks expuestos al servicio; se leen desde el SDK thread.
    @Volatile private var onReadCb: ((TagRead) -> Unit)? = null

    // Proximidad (radar de búsqueda): se alimenta con TODAS las lecturas, sin dedup.
    override var proximityListener: ((String, Int?) -> Unit)? = null

    /** Sin soporte UHF marcado o en una L3 no hay lector disponible. */
    override fun isAvailable(): Boolean {
        // Checks run in order: a recorded permanent error, then the L3 match, then hardware
        // signals. A device that shows neither signal is still accepted when its manufacturer is
        // SUNMI.
        if (unsupported) return false
        if (isL3Handheld()) return false
        val hasHw = hasScannerPackage() || hasUhfFeature()
        if (!hasHw) return Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)
        return true
    }

    /** Detecta la L3 por Build.MODEL / DEVICE / PRODUCT. */
    fun isL3Handheld(): Boolean {
        val model = Build.MODEL.uppercase()
        val device = Build.DEVICE.uppercase()
        val product = Build.PRODUCT.uppercase()
        // Matches "L3" anywhere in any of the three strings, so a model such as "XL30" also
        // counts.
        return model.contains("L3") || device.contains("L3") || product.contains("L3")
    }

    private fun hasUhfFeature(): Boolean = try {
        appContext.packageManager.hasSystemFeature(FEATURE_UHF)
    } catch (_: Throwable) {
        false
    }

    private fun hasScannerPackage(): Boolean = try {
        // Throws NameNotFoundException when the package is absent, which the catch turns into
        // false.
        appContext.packageManager.getPackageInfo(SCANNER_PKG, 0)
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Returns true as soon as the bind is posted. A bind failure arrives later, only through the
     * status listener.
     */
    override fun connect(context: Context): Boolean {
        if (!isAvailable()) return false
        permanentFail = false
        if (!unsupported) lastStatus = null
        val app = context.applicationContext
        sdk.post {
            try {
                RFIDManager.getInstance().apply {
                    setPrintLog(true)
                    connect(app)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "connect() falló", e)
                lastStatus = "bind falló: ${e.message}"
                statusListener?.invoke(lastStatus!!, true)
            }
        }
        return true
    }

    override fun startInventory(onRead: (TagRead) -> Unit) {
        if (permanentFail) {
            val msg = lastStatus ?: "UHF no soportado en este equipo"
            Log.w(TAG, "startInventory bloqueado: $msg")
            statusListener?.invoke(msg, true)
            return
        }
        // The callback is stored before running becomes true, so the first admitted tag already
        // has a receiver.
        onReadCb = onRead
        running = true
        reissues = 0
        dedup.reset()
        sdk.post { startWhenReady(attempt = 0) }
    }

    /**
     * Retries every START_RETRY_MS while the helper is null. When it gives up, attempt equals
     * MAX_START_RETRIES, and that number appears in the message.
     */
    private fun startWhenReady(attempt: Int) {
        if (!running || permanentFail) return
        val helper = RFIDManager.getInstance().helper
        if (helper == null) {
            if (attempt < MAX_START_RETRIES) {
                sdk.postDelayed({ startWhenReady(attempt + 1) }, START_RETRY_MS)
            } else {
                val msg = "servicio SUNMI RFID no atado tras $attempt intentos"
                Log.w(TAG, msg)
                lastStatus = msg
                running = false
                statusListener?.invoke(msg, true)
            }
            return
        }
        try {
            // getScanModel solo se registra en el log; si falla no corta el inventario.
            try { Log.i(TAG, "getScanModel()=${helper.getScanModel()}") } catch (e: Throwable) {
                Log.w(TAG, "getScanModel no disponible o falló", e)
            }
            // The callback is registered before the inventory starts, so the first reports are
            // delivered.
            helper.registerReaderCall(readerCall)
            // -1 = repetir
            helper.realTimeInventory(REPEAT)
        } catch (e: Throwable) {
            Log.e(TAG, "startInventory falló", e)
            if (isPermanentUhfError(e.message)) {
                markPermanentFail(e.message ?: "error UHF")
            } else {
                lastStatus = e.message
                statusListener?.invoke(e.message ?: "startInventory falló", true)
            }
        }
    }

    override fun inventoryStarted(): Boolean = running

    override fun stopInventory() {
        // Clearing running first makes callbacks that are still queued drop their data; the SDK
        // teardown runs later on the SDK thread.
        running = false
        sdk.post { stopOnSdk() }
    }

    private fun stopOnSdk() {
        try {
            val helper = RFIDManager.getInstance().helper ?: return
            try {
                // Errors here are swallowed so that unregisterReaderCall still runs.
                helper.inventory(1)
            } catch (_: Throwable) {
            }
            helper.unregisterReaderCall()
        } catch (e: Throwable) {
            Log.e(TAG, "stopInventory falló", e)
        }
    }

    override fun disconnect() {
        running = false
        onReadCb = null
        // Esperar a que el SDK thread cierre sesión antes del unbind del servicio.
        val done = CountDownLatch(1)
        sdk.post {
            try {
                stopOnSdk()
                RFIDManager.getInstance().disconnect()
            } catch (_: Throwable) { /* best effort */ }
            done.countDown()
        }
        // Awaiting on the SDK looper would deadlock, because the posted block could never run; on
        // the main thread it would block for up to 3 s. The await result is ignored, so the call
        // returns after the timeout even if teardown has not finished.
        if (Looper.myLooper() != Looper.getMainLooper() &&
            Looper.myLooper() != sdkThread.looper) {
            done.await(DISCONNECT_WAIT_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun release() {
        disconnect()
        // After the looper quits, Handler.post rejects new work, so calls made later on this
        // instance do nothing on the SDK side.
        sdkThread.quitSafely()
    }

    override fun hardwareStatus(): String? = lastStatus
    val isUnsupported: Boolean get() = unsupported

    override fun setStatusListener(listener: ((String, Boolean) -> Unit)?) {
        statusListener = listener
    }

    private fun parseRssi(raw: String): Int? {
        // "65" becomes -65, "-70.8" truncates to -70, and a non-numeric string gives null.
        val n = raw.trim().toDoubleOrNull()?.toInt() ?: return null
        // Normalizar a dBm negativo.
        return if (n > 0) -n else n
    }

    /**
     * Gives null when ant_id is missing or is not an integer.
     */
    private fun parseAntenna(tag: DataParameter): Int? =
        tag.getString("ant_id")?.trim()?.toIntOrNull()
}
