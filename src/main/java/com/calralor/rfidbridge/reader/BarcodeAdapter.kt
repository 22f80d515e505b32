package com.calralor.rfidbridge.reader

import android.content.Context

/**
 * Leída de código de barras / QR local, independiente del lector RFID.
 *
 * Las lecturas se entregan por [setListener].
 */
interface BarcodeAdapter {
    val name: String

    /** Opcional: estado real del hardware (p. ej. imager ausente). null = sin dato. */
    fun hardwareStatus(): String? = null

    fun isAvailable(): Boolean
    fun connect(context: Context): Boolean
    fun disconnect()
    fun startScan(): Boolean
    fun stopScan()
    fun setListener(listener: ((ScanEvent) -> Unit)?)
}

/**
 * The first adapter whose isAvailable() is true is returned, so Sunmi wins over Chainway when both
 * report available. The result is never null.
 */
fun pickBarcodeAdapter(context: Context): BarcodeAdapter {
    // Primer SDK disponible: Sunmi, luego Chainway; si no hay ninguno, adaptador vacío.
    val sunmi = SunmiBarcodeAdapter()
    if (sunmi.isAvailable()) return sunmi

    val chainway = ChainwayBarcodeAdapter()
    if (chainway.isAvailable()) return chainway

    return NoBarcodeAdapter()
}
