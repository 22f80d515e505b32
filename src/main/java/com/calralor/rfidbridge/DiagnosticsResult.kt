package com.calralor.rfidbridge

import android.widget.Toast
import com.calralor.rfidbridge.net.BridgeClient

/**
 * Resultado del diagnóstico — toast con las líneas enviadas o el código de fallo.
 * Último paso de `sendDiagnostics`.
 * Recibe: [res] con `ok`/`code` del envío + [lines] para reportar el count.
 */
internal fun MainActivity.showDiagnosticsResult(res: BridgeClient.Result, lines: List<String>) {
    // Success reports how many lines were sent; failure shows only res.code.
    Toast.makeText(
        this,
        if (res.ok) "Diagnóstico enviado ✓ (${lines.size} líneas)" else "Falló envío (${res.code})",
        Toast.LENGTH_LONG,
    ).show()
}
