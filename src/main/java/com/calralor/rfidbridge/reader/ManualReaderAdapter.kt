/*
 * Feeds typed or pasted EPCs through the reader path: startInventory stores the callback that
 * submit later calls, and stopping or disconnecting clears it so that later submits reach only the
 * proximity listener.
 */
package com.calralor.rfidbridge.reader

import android.content.Context
import java.util.Locale

/**
 * "Sin SDK" — el operador teclea o pega el EPC.
 */
class ManualReaderAdapter : ReaderAdapter {
    override val name: String = "Manual / Wedge"
    override var proximityListener: ((String, Int?) -> Unit)? = null
    private var sink: ((TagRead) -> Unit)? = null

    override fun isAvailable(): Boolean = true
    override fun connect(context: Context): Boolean = true

    override fun startInventory(onRead: (TagRead) -> Unit) {
        sink = onRead
    }

    /** Entrega un EPC tecleado: sin espacios en los extremos y en mayúsculas. */
    fun submit(epc: String) {
        // Example: " e34a " becomes "E34A", while input made only of whitespace becomes empty and
        // is dropped.
        val clean = epc.trim().uppercase(Locale.ROOT)
        if (clean.isEmpty()) return
        proximityListener?.invoke(clean, null)
        sink?.invoke(TagRead(clean))
    }

    override fun stopInventory() {
        sink = null
    }

    override fun disconnect() {
        sink = null
    }
}
