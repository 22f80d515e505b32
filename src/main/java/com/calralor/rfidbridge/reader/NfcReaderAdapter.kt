/*
 * Reads HF tags through the phone's NFC reader mode and hands over each tag's UID as uppercase
 * hex. startInventory clears the session dedup, stores the callback and enables reader mode with
 * this object as the callback. onTagDiscovered then reports every UID to the proximity listener
 * but passes only the first sighting per session to the callback. stopInventory disables reader
 * mode and clears the callback, and inventoryStarted reports whether that callback is set.
 */
package com.calralor.rfidbridge.reader

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle

/**
 * Lectura de tags HF 13.56 MHz por el NFC del celular, en reader mode.
 * El identificador que se entrega es el UID del tag en hexadecimal.
 */
class NfcReaderAdapter(private val activity: Activity) : ReaderAdapter,
    NfcAdapter.ReaderCallback {

    override val name: String = "NFC / HF 13.56"

    /** Igual que el wedge: por acá entra un identificador, no un RSSI. */
    override var proximityListener: ((epc: String, rssi: Int?) -> Unit)? = null

    private var sink: ((TagRead) -> Unit)? = null
    /**
     * Null on devices without NFC hardware, which makes isAvailable and connect return false and
     * turns the reader-mode calls into no-ops.
     */
    private val nfc: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    private val dedup = SessionDedup()

    override fun isAvailable(): Boolean = nfc != null

    override fun connect(context: Context): Boolean = nfc != null

    override fun startInventory(onRead: (TagRead) -> Unit) {
        dedup.reset()
        sink = onRead
        val options = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, PRESENCE_DELAY_MS)
        }
        // NFC_A/B/F/V sin chequeo NDEF: solo interesa el UID.
        nfc?.enableReaderMode(activity, this, READER_FLAGS, options)
    }

    override fun stopInventory() {
        nfc?.disableReaderMode(activity)
        sink = null
    }

    override fun disconnect() {
        stopInventory()
    }

    override fun inventoryStarted(): Boolean = sink != null

    override fun onTagDiscovered(tag: Tag) {
        // Each byte becomes two hex digits, so bytes 0x04 and 0xA1 give "04A1".
        val epc = tag.id.joinToString("") { "%02X".format(it) }
        if (epc.isEmpty()) return
        proximityListener?.invoke(epc, null)
        // Cada UID entra una sola vez por sesión.
        if (!dedup.admit(epc)) return
        sink?.invoke(TagRead(epc))
    }

    private companion object {
        const val READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

        /** Demora del chequeo de presencia del tag, en milisegundos. */
        const val PRESENCE_DELAY_MS = 250
    }
}
