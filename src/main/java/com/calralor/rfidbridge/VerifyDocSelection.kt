package com.calralor.rfidbridge

import androidx.core.content.ContextCompat

/**
 * Resultado de bajar los EPCs del doc elegido — siembra el set esperado y lo pinta.
 * Cierra `selectVerifyDoc`.
 * Recibe: [generation] cableada al disparar la carga + [epcs] (null = no pude bajar la lista).
 */
internal fun MainActivity.applyVerifyDoc(generation: Int, epcs: List<String>?) {
    // A late result for a previously chosen document is dropped, so it cannot overwrite the
    // current expected set.
    if (generation != verifyGeneration) return // ya se eligió otro documento
    // On failure verifyReady is not set and the earlier verify state is left untouched.
    if (epcs == null) {
        binding.sectionVerify.txtVerifyStatus.text = "✗ Sin red: no pude bajar la lista"
        return
    }
    verifyReady = true
    // Keys are trimmed and upper-cased, e.g. " ab12 " becomes "AB12". Entries equal after this
    // collapse into one, and the last one wins.
    verifyExpected = epcs.associateBy { it.trim().uppercase() }
    // Seen, extras, done flag and start time restart for every freshly loaded document.
    verifySeen.clear()
    verifyExtras.clear()
    verifyDone = false
    verifyStartTs = 0L
    binding.sectionVerify.txtVerifyCounter.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
    binding.sectionVerify.txtVerifyStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
    renderVerifyCounter()
    binding.sectionVerify.txtVerifyStatus.text =
        if (verifyExpected.isEmpty()) "El documento no tiene líneas EPC"
        else "Listo: aprieta el gatillo y barre la caja"
    // Confirm is disabled on every fresh load.
    binding.sectionVerify.btnVerifyConfirm.isEnabled = false
}
