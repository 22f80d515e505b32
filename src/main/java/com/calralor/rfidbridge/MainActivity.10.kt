package com.calralor.rfidbridge

import android.app.AlertDialog
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityMainBinding
import com.calralor.rfidbridge.net.PortalClient
import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    lateinit var binding: ActivityMainBinding
    lateinit var prefs: AppPrefs
    lateinit var portalClient: PortalClient

    private lateinit var sunmi: SunmiReaderAdapter
    private lateinit var chainwayUhf: ChainwayReaderAdapter
    private lateinit var chainwayHf: ChainwayHfReaderAdapter
    private lateinit var deviceApiSerial: DeviceApiSerialReaderAdapter
    private lateinit var uhfDemoA11y: UhfDemoA11yReaderAdapter
    private var reader: ReaderAdapter? = null
    private var inventoryRunning = false

    /**
     * One thread runs probes one after another, so two selections never open radios at the same
     * time. Daemon, so it does not keep the process alive.
     */
    private val halSelect: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "hal-select").apply { isDaemon = true } }
    private val selectGeneration = AtomicInteger()
    /**
     * Volatile so every thread sees the latest value without locking.
     */
    @Volatile private var halSelecting = false

    // ─── Search / Item lookup ────────────────────────────────────────────────

    private fun doSearch() {
        val query = binding.sectionSearch.inputSearch.text.toString().trim()
        if (query.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            var results = portalClient.searchItems(query)
            // The offline cache is used only when the portal returns nothing, and it gives at most
            // one item.
            if (results.isEmpty()) {
                // Fall back to the offline item cache, matching by barcode.
                val offlineItem = getOfflineDb().findItemByBarcode(query)
                results = if (offlineItem != null) listOf(
                    PortalClient.ItemBrief(
                        offlineItem.id, offlineItem.sku, offlineItem.name ?: offlineItem.sku,
                        offlineItem.barcode, offlineItem.brand, offlineItem.category,
                        offlineItem.size, offlineItem.color
                    )
                ) else emptyList()
            }
            withContext(Dispatchers.Main) { showSearchResults(results, query) }
        }
    }

    private fun showItemDetail(item: PortalClient.ItemBrief) {
        val details = buildString {
            append("SKU: ${item.sku}\n")
            item.barcode?.let { append("Barcode: $it\n") }
            item.brand?.let { append("Marca: $it\n") }
            item.category?.let { append("Categoría: $it\n") }
            item.size?.let { append("Talla: $it\n") }
            item.color?.let { append("Color: $it\n") }
        }
        AlertDialog.Builder(this)
            .setTitle(item.name)
            .setMessage(details.ifBlank { "Sin atributos adicionales" })
            .setPositiveButton("OK", null)
            .show()
    }

    // ─── Radio status / failure handling ─────────────────────────────────────

    private fun onRadioStatus(adapter: ReaderAdapter, tag: String, msg: String, isError: Boolean) {
        runOnUiThread {
            // The posted block can run after the activity is destroyed.
            if (isDestroyed) return@runOnUiThread
            Diag.add("$tag: error=$isError msg=$msg")
            // Errors from an adapter that is not the active reader are only logged.
            if (isError && reader === adapter) {
                // The active radio failed: stop the local inventory UI and tell the operator.
                inventoryRunning = false
                renderScanIndicator(false)
                renderHomeInfo()
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Re-runs reader selection unless one is already in progress. */
    private fun reselectAfterFailure() {
        if (halSelecting) return
        selectReader()
    }

    // ─── Reader selection ────────────────────────────────────────────────────

    /**
     * Probes the reader HALs on a background thread and applies the pick on the
     * UI thread. Generation-guarded: a result from a superseded selection, or one
     * arriving after the activity is destroyed, is disconnected and dropped.
     */
    private fun selectReader() {
        // Bumping the generation makes any probe still running stale, so its result is dropped
        // rather than applied over this one.
        val myGen = selectGeneration.incrementAndGet()
        halSelecting = true
        halSelect.execute {
            val selected = try {
                probeHals(myGen)
            } catch (t: Throwable) {
                Log.e(TAG, "selectReader", t)
                null
            }
            // Checked on the worker first so a stale winner is disconnected here and never reaches
            // the UI thread.
            if (myGen != selectGeneration.get()) {
                selected?.winner?.let { runCatching { it.disconnect() } }
                return@execute
            }
            runOnUiThread {
                // Checked again because a newer selection can start between posting and running
                // this block.
                if (myGen != selectGeneration.get()) return@runOnUiThread
                // Only the current generation clears the flag; a stale result leaves it set for
                // the newer selection that is still running.
                halSelecting = false
                if (isDestroyed) {
                    selected?.winner?.let { runCatching { it.disconnect() } }
                    return@runOnUiThread
                }
                applyReaderPick(selected)
            }
        }
    }

    /**
     * Disconnects every HAL, then opens the candidates for the active rf_mode
     * one after another and returns the first that opens. All others are
     * disconnected. Returns null when a newer selection has started.
     */
    private fun probeHals(myGen: Int): ReaderPick? {
        if (myGen != selectGeneration.get()) return null
        val isSunmi = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)

        val hfMode = prefs.rfMode == "hf"
        val primary: ReaderAdapter = if (hfMode) chainwayHf else chainwayUhf

        val candidates = mutableListOf<ReaderAdapter>()
        // In hf mode only the HF reader is tried, with no fallback.
        if (hfMode) {
            candidates.add(chainwayHf)
        } else if (isSunmi) {
            // On Sunmi devices the serial device API is tried first.
            candidates.add(deviceApiSerial)
            candidates.add(primary)
            candidates.add(sunmi)
        } else {
            candidates.add(primary)
            candidates.add(deviceApiSerial)
            candidates.add(sunmi)
        }

        // Every HAL is released before any candidate opens, so at most one holds the radio. The
        // generation is rechecked between releases so a superseded probe stops early.
        val allHals: List<ReaderAdapter> = listOf(deviceApiSerial, uhfDemoA11y, chainwayUhf, chainwayHf, sunmi).also {
            for (h in it) {
                if (myGen != selectGeneration.get()) return null
                runCatching { h.disconnect() }
            }
        }

        // Open the candidates in order; the first that opens wins.
        var winner: ReaderAdapter? = null
        for (candidate in candidates) {
            if (myGen != selectGeneration.get()) return null
            // A thrown exception counts as a failed open, and the next candidate is tried.
            if (runCatching { openHal(candidate) }.getOrDefault(false)) {
                winner = candidate
                break
            }
            // Releases whatever a failed open left behind before the next candidate tries the
            // radio.
            runCatching { candidate.disconnect() }
        }
        for (h in allHals) if (h !== winner) runCatching { h.disconnect() }
        // A newer selection may have started during the opens, so even a winner is released and
        // nothing is returned.
        if (myGen != selectGeneration.get()) {
            winner?.let { runCatching { it.disconnect() } }
            return null
        }
        return ReaderPick(
            winner,
            winner === deviceApiSerial,
            winner === uhfDemoA11y,
            primary,
            isSunmi
        )
    }

    /** Opens a candidate HAL and returns whether it is connected. */
    private fun openHal(candidate: ReaderAdapter): Boolean {
        if (candidate is UhfDemoA11yReaderAdapter) {
            // This reader is connected first; its availability is checked afterwards.
            return candidate.connect(this) && candidate.isAvailable()
        }
        if (!candidate.isAvailable()) return false
        val up = candidate.connect(this)
        // Releases a partial connection when connect fails.
        if (!up) candidate.disconnect()
        return up
    }

}
