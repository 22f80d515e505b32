package com.calralor.rfidbridge

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Diagnóstico RFID con dos canales:
 *
 * 1) [add]  -> buffer en memoria con las últimas [MAX] líneas, con hora, que
 *    también se envían a logcat.
 * 2) [readOwnLogcat] -> volcado de logcat filtrado por las etiquetas del lector
 *    y de la app.
 */
object Diag {
    private const val MAX = 500
    private const val TAG = "RfidDiag"
    private val buffer = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Synchronized because SimpleDateFormat is not thread-safe and the deque has no locking of its
     * own.
     */
    @Synchronized
    fun add(msg: String) {
        val line = "${fmt.format(Date())}  $msg"
        buffer.addLast(line)
        // Keeps at most 500 lines by dropping the oldest, so memory stays bounded.
        while (buffer.size > MAX) buffer.removeFirst()
        Log.i(TAG, msg)
    }

    @Synchronized
    fun snapshot(): List<String> = buffer.toList()

    /**
     * Sustituye los EPC UHF (24 a 32 dígitos hexadecimales) por "[EPC]" antes de
     * exportar los logs.
     */
    private val uhfEpc = Regex("\\b[0-9A-Fa-f]{24,32}\\b")

    /**
     * Only whole runs of 24 to 32 hex digits match, so the short digit groups of the timestamp
     * stay intact.
     */
    fun redactForUpload(lines: List<String>): List<String> = lines.map { line ->
        line.replace(uhfEpc, "[EPC]")
    }

    /** Últimas [maxLines] líneas de logcat, solo las de las etiquetas relevantes. */
    fun readOwnLogcat(maxLines: Int = 400): List<String> = try {
        // "-d" dumps and exits, and "-t" cuts to the last maxLines before filtering, so fewer
        // lines may return.
        val p = Runtime.getRuntime().exec(
            arrayOf("logcat", "-d", "-v", "time", "-t", maxLines.toString())
        )
        p.inputStream.bufferedReader().readLines().filter {
            it.contains(TAG) || it.contains("ChainwayReader") ||
                it.contains("ChainwayHfReader") || it.contains("SunmiReader") ||
                it.contains("UhfDemoA11y") || it.contains("DeviceApiSerial") ||
                it.contains("RFIDManager") || it.contains("AndroidRuntime") ||
                it.contains("rscja", ignoreCase = true) ||
                it.contains("calralor")
        }
    } catch (t: Throwable) {
        // Any failure yields one explanatory line instead of throwing.
        listOf("logcat no disponible: ${t.message}")
    }
}
