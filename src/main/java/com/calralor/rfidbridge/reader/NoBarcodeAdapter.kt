/*
 * Stands in as the BarcodeAdapter for devices without an imager: it reports itself unavailable,
 * refuses connection and scans, and ignores listeners.
 */
package com.calralor.rfidbridge.reader

import android.content.Context

/** Sin imager: nunca está disponible y no escanea. */
class NoBarcodeAdapter : BarcodeAdapter {
    override val name = "Sin imager"
    override fun isAvailable() = false
    override fun connect(context: Context) = false
    override fun setListener(listener: ((ScanEvent) -> Unit)?) = Unit
    /**
     * Returning false tells callers no scan began.
     */
    override fun startScan() = false
    override fun stopScan() = Unit
    override fun disconnect() = Unit
}
