/*
 * Handles a GS1 lookup. A null result shows a failure toast. A code already linked to an item is
 * reported and searched by barcode. Anything else opens the confirmation dialog for that barcode.
 */
package com.calralor.rfidbridge

import android.widget.Toast
import com.calralor.rfidbridge.net.PortalClient

internal class Gs1LookupTask(
    private val result: PortalClient.Gs1Result?,
    private val activity: MainActivity,
    private val barcode: String,
) {
    fun run() {
        if (result == null) {
            Toast.makeText(activity, "No se pudo consultar GS1", Toast.LENGTH_SHORT).show()
            return
        }

        if (result.existingItemId != null) {
            Toast.makeText(activity, "Ese código ya está en el catálogo", Toast.LENGTH_SHORT).show()
            activity.buscarPorCodigo(barcode)
            return
        }

        activity.showGs1ConfirmDialog(barcode, result)
    }
}
