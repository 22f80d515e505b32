package com.calralor.rfidbridge

import com.calralor.rfidbridge.databinding.SectionVerifyBinding

/**
 * Ejecuta el submit — limpia el campo y delega el EPC.
 * Recibe: [verify] (lee y limpia el input) + [activity].
 */
internal class VerifyInputSubmitter(
    private val verify: SectionVerifyBinding,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val epc = verify.inputVerifyEpc.text.toString()
        // The field is cleared before the checks, so blank or rejected input is discarded too.
        verify.inputVerifyEpc.setText("")
        if (epc.isBlank()) return
        // El código de producto no entra al set.
        if (activity.rejectIfProductBarcode(epc)) return
        activity.onVerifyEpc(epc)
    }
}
