package com.calralor.rfidbridge.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth SPP print manager. Holds a single connection at a time: connecting again
 * replaces the previous connection.
 */
class PrintManager {

    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    /** Bonded/paired devices, best-effort. Empty if Bluetooth is off, the permission is
     *  missing, or there are no bonded devices. */
    fun listPairedDevices(): List<BluetoothDevice> = try {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) emptyList()
        else adapter.bondedDevices?.toList().orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    }

    /**
     * Connects to the remembered printer [mac] when [PrinterPicker.rememberedMac] finds it
     * among the paired devices. False when it isn't paired or the connection fails.
     * Blocking Bluetooth I/O when it does connect: call off the main thread.
     */
    fun connectRemembered(mac: String?): Boolean {
        // The target is the paired entry's own spelling, not the saved string, so the adapter gets
        // the casing it reported.
        val target = PrinterPicker.rememberedMac(mac, pairedAddresses()) ?: return false
        return connectToMac(target)
    }

    /** The MAC addresses currently paired on this device, empty if the adapter is
     *  missing/unavailable (Bluetooth disabled, SecurityException, etc.). */
    fun pairedAddresses(): Set<String> =
        listPairedDevices().map { it.address }.toSet()

    /** Connects to [device]. True on success. Blocking: call off the main thread. */
    fun connectToDevice(device: BluetoothDevice): Boolean =
        try {
            // The old connection is closed before the new attempt, so a failed connect leaves
            // nothing connected rather than the previous printer.
            disconnect()
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // A failed connect closes the socket it made before the error is handled below.
            try { s.connect() } catch (e: Exception) { runCatching { s.close() }; throw e }
            // The fields are set only after connect() returns, so a failed attempt leaves
            // isConnected false.
            socket = s
            outputStream = s.outputStream
            true
        } catch (e: SecurityException) {
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    /** Convenience overload taking a MAC address instead of a [BluetoothDevice]. */
    fun connectToMac(mac: String): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        val device = adapter.getRemoteDevice(mac)
        return connectToDevice(device)
    }

    /** Writes raw [bytes] to the connected printer. True on success. */
    fun send(bytes: ByteArray): Boolean {
        val out = outputStream ?: return false
        return try {
            out.write(bytes)
            // Flushing pushes buffered bytes out now, so true means the write reached the stream.
            out.flush()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** UTF-8-encodes [script] and sends it. */
    fun sendScript(script: String): Boolean = send(script.toByteArray(Charsets.UTF_8))

    /**
     * Converts a hex [hexString] (e.g. `"1B400A"`), read two characters per byte, to raw
     * bytes and sends them. Returns false on a non-hex string or if not connected.
     */
    fun sendHex(hexString: String): Boolean {
        return try {
            // Two hex digits make one byte: "1B400A" becomes 0x1B, 0x40, 0x0A, and "FF" becomes -1
            // as a signed Byte. An odd length leaves a one-digit last chunk, so "ABC" becomes
            // 0xAB, 0x0C.
            val bytes = hexString.chunked(2).map { it.toInt(16).toByte() }
            send(bytes.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** Closes the socket. Safe to call anytime, tolerates double-disconnect. */
    fun disconnect() {
        try {
            outputStream?.close()
            socket?.close()
        } catch (_: Exception) {
        }
        // The fields are cleared even when close throws, so later calls treat the manager as
        // disconnected.
        outputStream = null
        socket = null
    }

    /** True while an open, connected socket exists. */
    val isConnected: Boolean
        get() = socket?.isConnected == true && outputStream != null

    /** The remote device's name, or null when not connected (or not permitted). */
    fun connectedDeviceName(): String? = try {
        // Reading a device name can throw SecurityException when the Bluetooth connect permission
        // is not granted.
        socket?.remoteDevice?.name
    } catch (e: SecurityException) {
        null
    }

    companion object {
        /** The standard Serial Port Profile UUID. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
