/*
 * Closes a receipt through the receiving client, then switches to the main thread. On success it
 * logs the close, zeroes the scanned and duplicate counters and their label, hides the progress
 * bar and reloads the receipts; on failure it only shows a short toast.
 */
package com.calralor.rfidbridge

import android.view.View
import android.widget.Toast
import com.calralor.rfidbridge.net.ReceivingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfirmCloseReceiptTask(
    private val activity: MainActivity,
    private val receipt: ReceivingClient.ReceiptBrief,
) {
    suspend fun run() {
        val success = activity.receivingClient.closeReceipt(receipt.id)
        // The outcome is applied on Dispatchers.Main because the views and activity counters below
        // are touched there.
        withContext(Dispatchers.Main) {
            if (success) {
                activity.appendReceiveLog("Recepción ${receipt.reference} cerrada")
                activity.receivedCount = 0
                activity.duplicatedCount = 0
                activity.binding.sectionReceive.txtReceiveCounter.text = "Escaneados: 0 · Duplicados: 0"
                activity.binding.sectionReceive.progressReceive.visibility = View.GONE
                activity.loadReceipts()
            } else {
                Toast.makeText(activity, "No se pudo cerrar", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
