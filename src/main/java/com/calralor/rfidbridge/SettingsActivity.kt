/*
 * Shows the stored connection settings, lets only the location be edited, and checks the server
 * URL before anything is saved. Key recovery refills the key and reader fields from prefs. Retry
 * returns rejected reads to the queue and flushes them. Test saves first, then pings off the main
 * thread.
 */
package com.calralor.rfidbridge

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivitySettingsBinding
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.HostAllowlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: AppPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPrefs(this)

        binding.inUrl.setText(prefs.serverUrl)
        binding.inApiKey.setText(prefs.apiKey)
        binding.inLocation.setText(prefs.location)
        binding.inReader.setText(prefs.readerId)
        binding.inDevice.setText(prefs.deviceId)
        // These fields only display prefs values, since save() writes back just the location.
        binding.inUrl.isEnabled = false; binding.inApiKey.isEnabled = false; binding.inReader.isEnabled = false; binding.inDevice.isEnabled = false
        binding.txtResult.text = getString(R.string.settings_locked_hint)

        binding.btnRecoverKey.setOnClickListener { KeyRecovery.show(this, prefs) {
            // This callback runs after KeyRecovery has stored the new values, so the fields are
            // refilled from prefs.
            binding.inApiKey.setText(prefs.apiKey); binding.inReader.setText(prefs.readerId); binding.txtResult.text = "Clave validada y guardada" } }
        binding.btnRetryReads.setOnClickListener {
            val app = application as BridgeApp
            // Requeueing comes before the flush so that the flush picks up the returned reads.
            app.queue.retryRejected(); app.coordinator.flushNow()
            binding.txtResult.text = "Lecturas conservadas devueltas a la cola"
        }

        binding.btnSave.setOnClickListener { if (save()) { binding.txtResult.text = "Guardado."; finish() } }

        binding.btnTest.setOnClickListener {
            if (!save()) return@setOnClickListener
            binding.txtResult.text = "Probando…"
            // The lambdas read prefs on each call, so the client sees the values that were just
            // saved.
            val client = BridgeClient({ prefs.serverUrl }, { prefs.apiKey })
            lifecycleScope.launch {
                val res = withContext(Dispatchers.IO) { client.ping() }
                // The body is cut to 140 characters to keep the result line short.
                binding.txtResult.text = if (res.ok) "Conexión OK (${res.code}) — backend alcanzable."
                    else "Falló (${res.code}): ${res.body.take(140)}"
            }
        }
    }

    /**
     * Returns false and flags the field when the URL is not a parseable http or https URL, or its
     * host fails HostAllowlist. Otherwise it stores only the location.
     */
    private fun save(): Boolean {
        val url = binding.inUrl.text.toString().trim()
        val parsed = url.toHttpUrlOrNull()
        if (parsed == null || !HostAllowlist.isAllowed(parsed)) {
            binding.inUrl.error = "URL HTTP/HTTPS válida requerida"; return false
        }
        prefs.location = binding.inLocation.text.toString()
        return true
    }
}
