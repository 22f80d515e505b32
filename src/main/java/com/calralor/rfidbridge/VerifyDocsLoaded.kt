/*
 * Stores the loaded verify documents and lists their labels in the verify spinner, one row per
 * document in list order.
 */
package com.calralor.rfidbridge

import android.widget.ArrayAdapter
import com.calralor.rfidbridge.net.VerifyClient

internal fun MainActivity.showVerifyDocs(docs: List<VerifyClient.DocBrief>) {
    verifyDocs = docs
    binding.sectionVerify.spinnerVerifyDocs.adapter =
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            docs.map { it.label }.ifEmpty { listOf("(sin documentos abiertos)") },
        )
    // When the list is empty, the spinner's only row is a placeholder that matches no document.
    if (docs.isEmpty()) {
        binding.sectionVerify.txtVerifyStatus.text = "No hay recepciones/despachos abiertos. Créalos en el portal."
    }
}
