/*
 * Applies a verification result to the verify section, but drops it if the activity's generation
 * has changed since this task was created. A null result means confirmation failed and shows a
 * retry status and toast. Otherwise the status line is set and a dialog lists the expected, read,
 * missing and unexpected tags.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.widget.Toast
import com.calralor.rfidbridge.net.VerifyClient

class ConfirmVerificationTask(
    private val generation: Int,
    private val activity: MainActivity,
    private val result: VerifyClient.VerifyResult?,
) {
    fun run() {
        // A newer verification has started; this result is stale.
        if (generation != activity.verifyGeneration) {
            return
        }

        // Cleared on every path that is not stale, including the null result, before the counter
        // is redrawn.
        activity.verifySubmitting = false
        activity.renderVerifyCounter()

        if (result == null) {
            activity.binding.sectionVerify.txtVerifyStatus.text = "✗ Sin red: reintenta la confirmación"
            Toast.makeText(activity, "No se pudo confirmar. Reintenta.", Toast.LENGTH_LONG).show()
            return
        }

        activity.binding.sectionVerify.txtVerifyStatus.text = if (result.complete) {
            "✓ Verificación registrada — documento completo"
        } else {
            "Registrado: ${result.matched}/${result.total_expected} (faltan ${result.missing.size})"
        }

        // Long lists are cut short: with 25 missing tags, the first 20 are shown and then an
        // ellipsis line. Unexpected tags stop at 10.
        val msg = buildString {
            append("Esperados: ${result.total_expected}\n")
            append("Leídos: ${result.matched}\n")
            if (result.missing.isNotEmpty()) {
                append("\nFaltantes (${result.missing.size}):\n")
                append(result.missing.take(20).joinToString("\n"))
                if (result.missing.size > 20) append("\n…")
            }
            if (result.extra.isNotEmpty()) {
                append("\nNo esperados (${result.extra.size}):\n")
                append(result.extra.take(10).joinToString("\n"))
                if (result.extra.size > 10) append("\n…")
            }
        }

        AlertDialog.Builder(activity)
            .setTitle(if (result.complete) "✓ Verificación completa" else "Verificación parcial")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
