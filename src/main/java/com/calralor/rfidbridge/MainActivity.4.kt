package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.NfcReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: AppPrefs

    private lateinit var reader: ReaderAdapter
    private var usingSdkReader = false
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    private var nfc: NfcReaderAdapter? = null

    private lateinit var coordinator: BridgeCoordinator
    private lateinit var portalClient: PortalClient
    private lateinit var geiger: GeigerLocator

    private enum class Section { HOME, CAPTURE, RECEIVE, VERIFY, SEARCH }
    private var currentSection: Section? = null


    private fun setupHome() {
        val h = binding.sectionHome
        h.cardCapture.setOnClickListener { showSection(Section.CAPTURE) }
        h.cardReceive.setOnClickListener { showSection(Section.RECEIVE) }
        h.cardPrint.setOnClickListener { startActivity(Intent(this, PrintActivity::class.java)) }
        h.cardGs1.setOnClickListener { showGs1Dialog() }
        h.btnAvatar.setOnClickListener { showProfileMenu() }
    }

    private fun renderHomeInfo() {
        // This can run before `reader` is assigned; reading an uninitialized lateinit would throw,
        // so it returns early instead.
        if (!::reader.isInitialized) return
        val r = reader
        val h = binding.sectionHome
        val name = prefs.operatorProfile.ifBlank { "Operador" }
        // Only the first word is shown, so "Ana Ruiz" becomes "Hola, Ana". A name with no space is
        // shown whole.
        h.txtGreeting.text = "Hola, ${name.substringBefore(' ')}"
        h.txtGreetingSub.text = "${prefs.location} • ${prefs.readerId}"

        val hwIssue = r.hardwareStatus()
        h.txtHardwareSub.text = buildString {
            append(r.name)
            // Branch order matters. A reported hardware issue outranks every OK status, and HF
            // mode is checked before the Chainway UHF identity test.
            when {
                !hwIssue.isNullOrBlank() -> append(" • ⚠ ${hwIssue.take(72)}")
                usingSdkReader && prefs.rfMode == "hf" -> append(" • HF SDK ✓")
                usingSdkReader && r === chainwayUhf -> {
                    val dbm = chainwayUhf.getModulePowerDbm()
                    // A null power means the module did not report one, so the configured value is
                    // shown as unconfirmed.
                    if (dbm != null) append(" • UHF ${dbm}dBm ✓")
                    else append(" • UHF ${prefs.uhfPower}dBm (sin confirmar)")
                }
                usingSdkReader -> append(" • UHF SDK ✓")
                else -> append(" • wedge nativo (sin SDK) ✓")
            }
            if (nfc != null) append(" • NFC ✓")
        }
        val bad = hwIssue.isNullOrBlank().not()
        // Good means the SDK reader has no issue, or the wedge has NFC. For example, a wedge
        // without NFC and no issue turns out warning.
        val good = (usingSdkReader && hwIssue.isNullOrBlank()) || (!usingSdkReader && nfc != null)
        val color = when {
            bad -> R.color.error
            // A non-null NFC reader overrides the warning and turns out success, even when good is
            // false.
            !good && nfc == null -> R.color.warning
            else -> R.color.success
        }
        h.imgHardwareDot.setColorFilter(ContextCompat.getColor(this, color))
        h.txtFooter.text = "Destino: ${prefs.serverUrl}"
    }

    private fun loadAlerts() {
        // The alerts request runs on IO, and the views are only touched after switching back to
        // Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val alerts = portalClient.alerts(4)
            withContext(Dispatchers.Main) { renderAlerts(alerts) }
        }
    }

    private fun renderAlerts(alerts: List<PortalClient.AlertEntry>) {
        val container = binding.sectionHome.containerAlerts
        // removeAllViews also detaches txtAlertsEmpty, so the empty case adds it back; it is left
        // out whenever alerts exist.
        container.removeAllViews()
        if (alerts.isEmpty()) {
            binding.sectionHome.txtAlertsEmpty.visibility = View.VISIBLE
            container.addView(binding.sectionHome.txtAlertsEmpty)
            return
        }
        for (a in alerts) {
            val card = TextView(this).apply {
                // Any severity other than "error" gets the warning icon and the white tint.
                text = (if (a.severity == "error") "⛔" else "⚠️") + "  " + a.title + "\n" + a.body
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 12.5f
                setBackgroundResource(R.drawable.bg_rounded_20)
                backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    if (a.severity == "error") R.color.primary_lighter else R.color.white,
                )
                // Padding and the bottom margin below are raw pixels, not dp.
                setPadding(36, 28, 36, 28)
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = 18 }
            container.addView(card, lp)
        }
    }

    // --- Profile menu -------------------------------------------------------

    private fun showProfileMenu() {
        val locateLabel = if (geiger.isActive()) "🎯 Detener localización" else "🎯 Localizar etiqueta"
        val scanLabel = if (prefs.continuousScan)
            "♾️ Escaneo: CONTINUO (tocar = gatillo)"
        else
            "🔘 Escaneo: por gatillo (tocar = continuo)"
        val rentalLabel = if (prefs.isRentalActive()) {
            // Any rental mode other than "return" is shown as preparation.
            val modo = if (prefs.rentalMode == "return") "Devolución" else "Preparación"
            "📦 $modo: ${prefs.rentalProjectRef} (tocar para cambiar)"
        } else {
            "📦 Alquiler: elegir proyecto"
        }
        // The order of these labels must match the `which` indexes handled below; moving an item
        // here means renumbering the `when` too.
        val items = arrayOf(locateLabel, scanLabel, rentalLabel, "📤 Enviar diagnóstico", "Modo de lectura RFID", "Ajustes de conexión", "Imprimir etiquetas", "Cerrar sesión")
        AlertDialog.Builder(this)
            .setTitle(prefs.operatorProfile.ifBlank { "Operador" })
            .setItems(items) { _, which ->
                when (which) {
                    // Activity is checked again at click time, because the label was built when
                    // the menu opened.
                    0 -> if (geiger.isActive()) stopLocating() else showLocateDialog()
                    1 -> {
                        prefs.continuousScan = !prefs.continuousScan
                        // The new scan mode takes effect immediately only in the capture section.
                        if (currentSection == Section.CAPTURE) {
                            if (prefs.continuousScan) startScan() else stopScan()
                        }
                        Toast.makeText(
                            this,
                            if (prefs.continuousScan) "Escaneo continuo (escucha sola)" else "Escaneo por gatillo",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    2 -> showRentalDialog()
                    3 -> sendDiagnostics()
                    4 -> showRfModeDialog()
                    5 -> startActivity(Intent(this, SettingsActivity::class.java))
                    6 -> startActivity(Intent(this, PrintActivity::class.java))
                    7 -> logout()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- Modo alquiler ---------------------------------------------------

    private fun showRentalDialog() {
        // Si ya hay modo activo, ofrece salir o cambiar de proyecto.
        if (prefs.isRentalActive()) {
            val modo = if (prefs.rentalMode == "return") "devolución" else "preparación"
            AlertDialog.Builder(this)
                .setTitle("Alquiler activo")
                .setMessage("Estás en $modo de ${prefs.rentalProjectRef}. Cada lectura se asigna a ese proyecto.")
                .setPositiveButton("Cambiar de proyecto") { _, _ -> pickRentalProject() }
                .setNeutralButton("Salir del modo alquiler") { _, _ ->
                    coordinator.clearRentalContext()
                    Toast.makeText(this, "Modo alquiler desactivado", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        } else {
            pickRentalProject()
        }
    }

}
