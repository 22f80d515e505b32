package com.calralor.rfidbridge

import android.widget.Toast
import com.calralor.rfidbridge.net.PortalClient

/**
 * Última milla del alta — toast de éxito, o el error del alta.
 * Cierra el alta de `showGs1ConfirmDialog`.
 * Recibe: [created] (`ok` + `error`) + [sku] solo para el mensaje de éxito.
 */
internal fun MainActivity.showGs1CreateResult(created: PortalClient.CreateItemResult, sku: String) {
    // On failure created.error is shown as is; sku appears only in the success message.
    val msg =
        if (created.ok) "Producto $sku creado ✓"
        else created.error
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
