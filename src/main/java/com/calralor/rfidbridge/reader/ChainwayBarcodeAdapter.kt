/*
 * Drives a Chainway barcode decoder reached only through reflection, so the code builds and runs
 * whether or not the vendor SDK is present. isAvailable only checks that the factory class loads.
 * connect obtains the decoder, opens it and registers a dynamic-proxy callback, and keeps the
 * decoder only if all of that works. startScan, stopScan and disconnect act on that stored decoder
 * and return false or do nothing without it. Decoded entities flow from the proxy through emit to
 * the listener as ScanEvent, while failures become text in lastStatus for hardwareStatus.
 */
package com.calralor.rfidbridge.reader

import android.content.Context
import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Chainway 1D/2D vía SDK por reflexión (com.rscja.barcode):
 *   - BarcodeFactory.getInstance().getBarcodeDecoder()
 *   - BarcodeDecoder.open(Context): Boolean
 *   - BarcodeDecoder.setDecodeCallback(DecodeCallback { onDecodeComplete(BarcodeEntity) })
 *   - BarcodeDecoder.startScan() / stopScan() / close()
 *   - BarcodeEntity.getBarcodeData(): String, .getResultCode(): int, .getBarcodeName(): String
 */
class ChainwayBarcodeAdapter : BarcodeAdapter {
    override val name = "Chainway 1D/2D"

    /**
     * Resolved once, on first access; null when the class cannot be loaded, which makes connect
     * return false at once.
     */
    private val factoryClass: Class<*>? by lazy {
        runCatching { Class.forName("com.rscja.barcode.BarcodeFactory") }.getOrNull()
    }

    /**
     * Holds the opened decoder between a successful connect and disconnect; null otherwise.
     */
    private var decoder: Any? = null
    private var listener: ((ScanEvent) -> Unit)? = null
    private var lastStatus: String? = null

    override fun isAvailable(): Boolean = factoryClass != null

    /** Causa del último fallo (connect/callback/startScan); null si no hubo. */
    override fun hardwareStatus(): String? = lastStatus

    override fun connect(context: Context): Boolean {
        val factory = factoryClass ?: return false
        return try {
            val instance = factory.getMethod("getInstance").invoke(null)
            val dec = factory.getMethod("getBarcodeDecoder").invoke(instance)
            if (dec == null) {
                lastStatus = "getBarcodeDecoder() devolvió null"
                return false
            }
            val opened = dec.javaClass.getMethod("open", Context::class.java)
                .invoke(dec, context) as? Boolean
            if (opened != true) {
                lastStatus = "open() devolvió false (¿equipo sin imager?)"
                return false
            }
            decoder = dec
            // decoder is stored before this check so that disconnect, which returns early on a
            // null decoder, can close the already opened decoder when the callback cannot be
            // attached.
            if (!attachCallback(dec)) {
                disconnect()
                return false
            }
            // Timeout de escaneo; si el SDK no lo expone se ignora.
            runCatching { dec.javaClass.getMethod("setTimeOut", Int::class.javaPrimitiveType).invoke(dec, 3) }
            // Clearing the status marks success, so hardwareStatus reports null after a good
            // connect.
            lastStatus = null
            true
        } catch (t: Throwable) {
            Log.e(TAG, "connect() falló", t)
            // InvocationTargetException envuelve la causa real.
            val cause = generateSequence(t) { it.cause }.last()
            lastStatus = cause.javaClass.simpleName +
                (cause.message?.let { ": ${it.take(120)}" } ?: "") +
                if (cause is SecurityException) " — SDK Chainway incompatible con Android 13+ (receiver sin flag)" else ""
            false
        }
    }

    /** Registra un DecodeCallback (proxy dinámico) que reenvía onDecodeComplete a [emit]. */
    private fun attachCallback(dec: Any): Boolean {
        return try {
            val decodeCbClass = Class.forName("com.rscja.barcode.BarcodeDecoder\$DecodeCallback")
            // Only onDecodeComplete with at least one argument reaches emit; every other call on
            // the proxy is ignored.
            val handler = InvocationHandler { _, m, a ->
                if (m.name == "onDecodeComplete" && a != null && a.isNotEmpty()) emit(a[0])
                null
            }
            // The proxy implements the SDK's DecodeCallback interface, so setDecodeCallback
            // accepts it without a compile-time type.
            val proxy = Proxy.newProxyInstance(dec.javaClass.classLoader, arrayOf(decodeCbClass), handler)
            dec.javaClass.getMethod("setDecodeCallback", decodeCbClass).invoke(dec, proxy)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "setDecodeCallback no disponible", t)
            lastStatus = "el SDK no expone setDecodeCallback"
            false
        }
    }

    private fun emit(entity: Any?) {
        if (entity == null) return
        try {
            val c = entity.javaClass
            // Un resultCode distinto de DECODE_SUCCESS se descarta.
            val rc = c.getMethod("getResultCode").invoke(entity) as? Int
            // A missing or non-Int code is let through; with DECODE_SUCCESS equal to 1, rc 1
            // passes and rc 0 returns here.
            if (rc != null && rc != decodeSuccessCode()) {
                Log.d(TAG, "decode sin éxito: resultCode=$rc")
                return
            }
            val data = c.getMethod("getBarcodeData").invoke(entity) as? String
            // Null or whitespace-only data produces no event.
            if (data.isNullOrBlank()) return
            val symbology = runCatching {
                c.getMethod("getBarcodeName").invoke(entity) as? String
            }.getOrNull()
            // A blank symbology is passed as null; with no listener set the read is dropped.
            listener?.invoke(ScanEvent(data, symbology?.takeIf { it.isNotBlank() }))
        } catch (t: Throwable) {
            // Reflection failures are logged and swallowed so they never propagate back into the
            // SDK's callback.
            Log.e(TAG, "no pude leer el BarcodeEntity", t)
        }
    }

    /** BarcodeDecoder.DECODE_SUCCESS; 1 si el SDK no lo expone. */
    private fun decodeSuccessCode(): Int = runCatching {
        // The field is looked up again on every decoded entity.
        Class.forName("com.rscja.barcode.BarcodeDecoder").getField("DECODE_SUCCESS").getInt(null)
    }.getOrDefault(1)

    override fun startScan(): Boolean {
        val dec = decoder ?: return false
        return try {
            // A null or non-Boolean return counts as a started scan.
            dec.javaClass.getMethod("startScan").invoke(dec) as? Boolean ?: true
        } catch (t: Throwable) {
            Log.e(TAG, "startScan() falló", t)
            // InvocationTargetException envuelve la causa real.
            lastStatus = generateSequence(t) { it.cause }.last().let { it.message ?: it.javaClass.simpleName }
            false
        }
    }

    override fun stopScan() {
        val dec = decoder ?: return
        runCatching { dec.javaClass.getMethod("stopScan").invoke(dec) }
            .onFailure { Log.w(TAG, "stopScan() falló", it) }
    }

    override fun setListener(listener: ((ScanEvent) -> Unit)?) { this.listener = listener }

    override fun disconnect() {
        val dec = decoder ?: return
        runCatching { dec.javaClass.getMethod("close").invoke(dec) }
            .onFailure { Log.w(TAG, "close() falló", it) }
        // Clearing the listener means setListener must be called again after the next connect
        // before events reach anyone.
        decoder = null
        listener = null
    }

    private companion object { const val TAG = "ChainwayBarcode" }
}
