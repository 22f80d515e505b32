/*
 * Adapts an ISO15693 HF reader SDK, loaded by reflection, to ReaderAdapter, so the app still runs
 * when those classes are absent. connect fetches the SDK singleton and calls init on
 * SdkCallThread. startInventory posts startOnSdk, which starts a daemon thread that polls
 * inventory. Each non-blank, uppercased UID goes to the proximity listener, and to onRead once
 * SessionDedup admits it. The volatile running flag gates both posting and polling. stopInventory,
 * disconnect and release clear it, and free is only called after the poll thread has been joined
 * and is dead.
 */
package com.calralor.rfidbridge.reader

import android.content.Context
import android.util.Log
import java.lang.reflect.Method
import java.util.Locale

/**
 * Lector HF Chainway (ISO15693). Vive sobre `com.rscja.deviceapi.RFIDWithISO15693`.
 *
 * **Threading**: las llamadas JNI de init/free y el arranque y parada del sondeo
 * pasan por [SdkCallThread]; el sondeo en sí corre en un hilo propio.
 *
 * La api se resuelve con reflect para no tener hard dep en el SDK.
 */
class ChainwayHfReaderAdapter : ReaderAdapter {
    override val name = "Chainway HF (ISO15693)"

    /**
     * Null when the class cannot be loaded, which makes isAvailable false; catching Throwable also
     * covers linkage errors.
     */
    private val readerClass: Class<*>? by lazy {
        try { Class.forName("com.rscja.deviceapi.RFIDWithISO15693") } catch (_: Throwable) { null }
    }

    private var reader: Any? = null
    private val sdk = SdkCallThread("chainway-hf")

    /**
     * Volatile because the poll thread reads it while caller threads write it.
     */
    @Volatile
    private var running = false
    private val dedup = SessionDedup()
    private var pollThread: Thread? = null

    private var statusListener: ((String, Boolean) -> Unit)? = null

    override fun isAvailable(): Boolean = readerClass != null

    override fun connect(context: Context): Boolean = sdk.call(SDK_TIMEOUT_MS, false) {
        // A live poll thread may still be inside the native inventory call on the old instance, so
        // re-init is refused.
        if (pollThread?.isAlive == true) {
            Log.e(TAG, "connect rechazado: el sondeo anterior sigue dentro del JNI")
            return@call false
        }
        val cls = readerClass ?: return@call false
        try {
            val instance = cls.getMethod("getInstance").invoke(null)
            // init() puede no tener parámetros o pedir Context. Probamos ambos.
            val ok = try {
                val m = cls.getMethod("init")
                (m.invoke(instance) as? Boolean) ?: true
            } catch (_: NoSuchMethodException) {
                val m = cls.getMethod("init", Context::class.java)
                (m.invoke(instance, context) as? Boolean) ?: true
            }
            // Stored even when init reported false, so a later free can still release it.
            reader = instance
            ok
        } catch (t: Throwable) {
            Log.e(TAG, "connect() falló", t)
            false
        }
    }

    override fun startInventory(onRead: (TagRead) -> Unit) {
        // Set before posting, so a stopInventory that runs before the post is handled is caught by
        // the check below.
        running = true
        dedup.reset()
        sdk.post {
            if (!running) return@post
            startOnSdk(onRead)
        }
    }

    private fun startOnSdk(onRead: (TagRead) -> Unit) {
        if (!running) return
        val r = reader
        val cls = readerClass
        if (r == null || cls == null) {
            running = false
            statusListener?.invoke("Lector HF no está abierto", true)
            return
        }
        // Any earlier poll thread must end within POLL_JOIN_MS (3 s), otherwise two threads would
        // share the reader.
        if (!stopPollJoin()) {
            running = false
            statusListener?.invoke("El sondeo HF anterior no terminó", true)
            return
        }
        val inventoryMethod: Method = cls.getMethod("inventory")
        running = true
        pollThread = Thread {
            while (running && !Thread.currentThread().isInterrupted) {
                try {
                    val result = inventoryMethod.invoke(r)
                    // Null means no tag in the field; wait POLL_GAP_MS (8 ms) before asking again.
                    if (result == null) {
                        Thread.sleep(POLL_GAP_MS)
                        continue
                    }
                    emitFromEntity(result, onRead)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Throwable) {
                    try { Thread.sleep(POLL_GAP_MS) } catch (_: InterruptedException) { break }
                }
            }
        }.apply {
            isDaemon = true
            name = "chainway-hf-poll"
            start()
        }
    }

    private fun emitFromEntity(entity: Any, onRead: (TagRead) -> Unit) {
        if (!running) return
        // For example " e004abcd " becomes "E004ABCD"; a missing getId yields an empty string,
        // which is dropped.
        val uid = invokeString(entity, "getId")?.trim()?.uppercase(Locale.ROOT).orEmpty()
        if (uid.isBlank()) return
        // Fires on every read, before dedup; the RSSI argument is always null here.
        proximityListener?.invoke(uid, null)
        if (!dedup.admit(uid)) return
        onRead(TagRead(epc = uid))
    }

    override var proximityListener: ((String, Int?) -> Unit)? = null

    override fun inventoryStarted(): Boolean = running

    override fun stopInventory() {
        running = false
        // The join runs on the SDK thread, so the caller does not block.
        sdk.post { stopPollJoin() }
    }

    override fun disconnect() {
        running = false
        // Blocks the caller for up to SDK_TIMEOUT_MS while the poll thread is joined and free is
        // called.
        sdk.call(SDK_TIMEOUT_MS, Unit) { freeIfIdle() }
    }

    fun release() {
        running = false
        sdk.post { freeIfIdle() }
        sdk.quitSafely()
    }

    private fun freeIfIdle() {
        if (!stopPollJoin()) return
        val r = reader ?: return
        try {
            readerClass?.getMethod("free")?.invoke(r)
        } catch (_: Throwable) {
        }
        reader = null
    }

    private fun stopPollJoin(): Boolean {
        val thread = pollThread
        thread?.interrupt()
        // Skips the join when called from the poll thread itself, which would otherwise wait on
        // itself.
        if (thread != null && thread !== Thread.currentThread()) {
            try {
                thread.join(POLL_JOIN_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt()
            }
        }
        if (thread != null && thread.isAlive) {
            Log.e(TAG, "sondeo HF sigue activo tras ${POLL_JOIN_MS}ms; no se llama free()")
            return false
        }
        // Cleared only once the thread is confirmed dead, so later callers can still see a stuck
        // thread.
        pollThread = null
        return true
    }

    override fun setStatusListener(listener: ((line: String, needsAction: Boolean) -> Unit)?) {
        statusListener = listener
    }

    private fun invokeString(target: Any, method: String): String? =
        try { target.javaClass.getMethod(method).invoke(target)?.toString() } catch (_: Throwable) { null }

    companion object {
        private const val TAG = "ChainwayHfReader"
        private const val POLL_GAP_MS = 8L
        private const val POLL_JOIN_MS = 3_000L
        private const val SDK_TIMEOUT_MS = 8_000L
    }
}
