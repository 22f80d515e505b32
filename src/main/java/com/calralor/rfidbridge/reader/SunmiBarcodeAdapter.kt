/*
 * Turns scan broadcasts from the device's scanner service into ScanEvent callbacks. connect
 * registers one receiver for all known actions on the application context. For each broadcast,
 * after the sender check on API 34+, the first non-blank known extra goes to the current listener.
 * The adapter never triggers scans itself, so startScan returns false and scanning depends on the
 * service. disconnect unregisters the receiver and drops the listener and context, and
 * hardwareStatus exposes the last registration or waiting message.
 */
package com.calralor.rfidbridge.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

/**
 * Imager SUNMI por broadcast.
 *
 * Desde Android 14 se valida el emisor de cada broadcast con [SunmiScanAuth]
 * y se descartan los que no vienen de un servicio SUNMI autorizado.
 */
class SunmiBarcodeAdapter : BarcodeAdapter {

    override val name = "SUNMI scanner"

    /**
     * Availability depends only on the manufacturer string, compared case-insensitively, and not
     * on probing the scanner service.
     */
    override fun isAvailable(): Boolean = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

    private var context: Context? = null
    private var receiver: BroadcastReceiver? = null
    private var listener: ((ScanEvent) -> Unit)? = null
    /**
     * Set to a waiting message or to the registration error on connect, and cleared by the first
     * delivered scan.
     */
    private var lastStatus: String? = null

    override fun connect(context: Context): Boolean {
        this.context = context.applicationContext
        return runCatching { registerReceiver(context.applicationContext) }
            .onSuccess { lastStatus = "esperando broadcast del servicio de escaneo" }
            .onFailure {
                Log.e(TAG, "no pude registrar el receiver de escaneo", it)
                // Example: a SecurityException with message "denied" gives "SecurityException:
                // denied", and without a message only the class name remains.
                lastStatus = "${it.javaClass.simpleName}${it.message?.let { m -> ": $m" } ?: ""}"
            }
            .isSuccess
    }

    /**
     * Escucha todas las acciones de [SCAN_ACTIONS]. Desde API 33 el receiver se
     * registra EXPORTED, porque el broadcast viene de otra app; el emisor se
     * valida en `onReceive`.
     */
    private fun registerReceiver(ctx: Context) {
        val filter = IntentFilter().apply { SCAN_ACTIONS.forEach(::addAction) }
        val created = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                // Desde Android 14 se sabe de qué paquete y uid salió: si no es un
                // servicio de escaneo permitido, se descarta.
                if (Build.VERSION.SDK_INT >= 34 && !senderAccepted(this)) {
                    Log.w(TAG, "broadcast de escaneo rechazado: no viene del servicio SUNMI")
                    return
                }
                // Extras are tried in DATA_EXTRAS order, so a blank "data" falls through to "code"
                // and so on.
                val value = DATA_EXTRAS.firstNotNullOfOrNull { key ->
                    intent.getStringExtra(key)?.takeIf(String::isNotBlank)
                }
                // Sin extra conocido: queda la traza con los extras recibidos y no se envía nada.
                if (value == null) {
                    Log.w(TAG, "broadcast ${intent.action} sin extra conocido; extras=" +
                        "${intent.extras?.keySet()?.joinToString() ?: "(ninguno)"}")
                    return
                }
                lastStatus = null
                // symbology stays null because no symbology extra is read from the intent.
                listener?.invoke(ScanEvent(value = value, symbology = null))
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(created, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(created, filter)
        }
        // Stored only after registration succeeded, so disconnect has a receiver to unregister
        // only when connect worked.
        receiver = created
    }

    // Acepta solo emisores SUNMI autorizados (`sentFromPackage`/`sentFromUid`, API 34+).
    private fun senderAccepted(receiver: BroadcastReceiver): Boolean =
        SunmiScanAuth.accept(receiver.sentFromPackage, receiver.sentFromUid)

    override fun setListener(listener: ((ScanEvent) -> Unit)?) { this.listener = listener }

    override fun disconnect() {
        val ctx = context
        val rcv = receiver
        if (ctx != null && rcv != null) {
            // Unregistering a receiver that is not registered throws, so the failure is logged and
            // ignored and teardown always clears the fields below.
            runCatching { ctx.unregisterReceiver(rcv) }
                .onFailure { Log.w(TAG, "unregisterReceiver falló", it) }
        }
        receiver = null
        listener = null
        context = null
    }

    override fun hardwareStatus(): String? = lastStatus

    /**
     * Always false: this adapter cannot start a scan and only receives broadcasts.
     */
    override fun startScan(): Boolean = false

    override fun stopScan() = Unit

    private companion object {
        const val TAG = "SunmiBarcode"

        /** Acciones de broadcast que se escuchan, incluida la variante "com.summi.scan". */
        val SCAN_ACTIONS = listOf(
            "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
            "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED_V2",
            "com.summi.scan",
        )

        /** Extras con el código. Se prueban en orden y vale el primero no vacío. */
        val DATA_EXTRAS = listOf("data", "code", "scannerdata", "barcode_string")
    }
}
