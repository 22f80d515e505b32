package com.calralor.rfidbridge

import android.widget.Toast
import com.calralor.rfidbridge.reader.TagRead

/**
 * Ecos de una lectura cruda — toast de cola/fallo, el counter y el live-feed.
 * Recibe: [read] (EPC y RSSI para el live-feed), [identifierKind] (etiqueta "código" o RSSI).
 * Consume: counter, deque [MainActivity.recent] y binding de captura.
 */
internal class ReadFeedback(
    private val activity: MainActivity,
    private val read: TagRead,
    private val identifierKind: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(enqueued: Boolean, failureError: String?) {
        // Everything below touches views, so it is posted to the UI thread.
        activity.runOnUiThread {
            // The activity may close before the posted block runs; then no view is touched.
            if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
            // Any failure stops the scan, even when the read was still queued.
            if (failureError != null) {
                val msg = if (enqueued) "Lectura en cola; historial pendiente: $failureError" else "No se pudo guardar la lectura: $failureError"
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                activity.stopScan()
            }
            // Only queued reads are counted and shown in the live feed.
            if (!enqueued) return@runOnUiThread
            activity.captureCount++
            activity.recent.addFirst(
                "${read.epc}${if (identifierKind == "barcode") " (código)" else read.rssi?.let { "  $it dBm" }.orEmpty()}"
            )
            // Keeps the live feed to the 20 newest reads.
            while (activity.recent.size > 20) activity.recent.removeLast()
            activity.binding.sectionCapture.txtLog.text = activity.recent.joinToString("\n")
            // The session's readCount wins; captureCount is shown only when there is no session.
            activity.binding.sectionCapture.txtTagCount.text = (activity.currentSession?.readCount ?: activity.captureCount).toString()
        }
    }
}
