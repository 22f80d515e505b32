/*
 * Keeps the loaded receipts on MainActivity and fills the receive spinner, showing a placeholder
 * row and a log hint when none are open.
 */
package com.calralor.rfidbridge

import android.widget.ArrayAdapter
import com.calralor.rfidbridge.net.ReceivingClient

internal fun MainActivity.showReceipts(loaded: List<ReceivingClient.ReceiptBrief>) {
    receipts = loaded
    val labels = loaded.map {
        // A null po_reference leaves the OC bracket out of the label.
        val oc = it.po_reference?.let { " [OC $it]" }.orEmpty()
        "${it.reference}$oc · ${it.supplier}"
    }
    binding.sectionReceive.spinnerReceipts.adapter =
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            labels.ifEmpty { listOf("(sin recepciones abiertas)") },
        )
    if (loaded.isEmpty()) appendReceiveLog("No hay recepciones abiertas. Créalas en el portal.")
}
