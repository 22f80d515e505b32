/*
 * Shows a password-style input for the device key and checks that key against the portal in a
 * background coroutine. Only when the portal returns a response are the key and reader id saved to
 * the preferences, and then onRecovered runs. A rejected key keeps the dialog open and shows the
 * returned error on the input.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.net.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets an operator paste the device key rotated from the portal; the key is
 * validated against the portal before it is stored.
 */
object KeyRecovery {
    fun show(activity: AppCompatActivity, prefs: AppPrefs, onRecovered: () -> Unit) {
        val input = EditText(activity).apply {
            hint = "Clave entregada por el administrador"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Recuperar clave del equipo")
            .setMessage("Equipo: ${prefs.deviceId}. Pega su clave rotada desde el portal.")
            .setView(input)
            .setPositiveButton("Validar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        dialog.setOnShowListener {
            // The click listener is attached once the dialog is shown, so a click does not close
            // the dialog by default, and getButton would return null before show.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val key = input.text.toString().trim()
                if (key.isBlank()) { input.error = "Clave requerida"; return@setOnClickListener }
                // The button stays disabled until the result arrives, so repeated taps cannot
                // start several checks at once.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val result = PortalClient({ prefs.serverUrl }, { prefs.sessionToken }).checkCredentials(prefs.deviceId, key)
                    // Preference writes, dialog changes and the callback run back on the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        result.response?.let {
                            prefs.apiKey = key
                            prefs.readerId = it.readerId
                            dialog.dismiss()
                            onRecovered()
                        } ?: run { input.error = result.error }
                    }
                }
            }
        }
        dialog.show()
    }
}
