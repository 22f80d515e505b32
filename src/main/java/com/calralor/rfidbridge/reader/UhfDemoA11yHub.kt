package com.calralor.rfidbridge.reader

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Puente entre [UhfDemoA11yService] y la sesión del lector: el servicio
 * llama [emitEpc] y la sesión se conecta/desconecta con [setSink].
 */
object UhfDemoA11yHub {
    private const val TAG = "UhfDemoA11y"

    private val serviceRef = AtomicReference<UhfDemoA11yService?>(null)

    @Volatile
    var inventoryActive: Boolean = false
        private set

    @Volatile
    private var onRead: ((TagRead) -> Unit)? = null

    @Volatile
    private var proximity: ((String, Int?) -> Unit)? = null

    /** EPC ya entregados en la sesión actual; se vacía en [setSink]. */
    private val lastSeen = ConcurrentHashMap<String, Long>()
    private const val LAST_SEEN_MAX = 4096

    /**
     * Salud del scrape de accesibilidad:
     *  - demoMissing: el último scrape no halló raíces de la demo y no falló.
     *  - silentLossRisk: además hubo >=3 scrapes vacíos seguidos.
     *  - emptyStreak: racha de scrapes exitosos sin EPC.
     *  - rssiUnavailable: siempre true (no se obtiene RSSI por esta vía).
     */
    data class ScrapeHealth(
        val lastDemoRoots: Int = -1,
        val lastFound: Int = 0,
        val lastScrapeAtMs: Long = 0,
        val lastEpcAtMs: Long = 0,
        val emptyStreak: Int = 0,
        val failed: Boolean = false,
        val rssiUnavailable: Boolean = true,
    ) {
        fun demoMissing(): Boolean = lastDemoRoots == 0 && !failed
        fun silentLossRisk(): Boolean = demoMissing() && emptyStreak >= 3
    }

    // Se reemplaza con copy() en cada scrape.
    @Volatile
    var health = ScrapeHealth()
        private set

    @Volatile
    private var healthListener: ((ScrapeHealth) -> Unit)? = null

    fun setHealthListener(listener: ((ScrapeHealth) -> Unit)?) {
        healthListener = listener
    }

    /**
     * El servicio reporta aquí cada scrape. [demoRoots] es cuántas raíces de
     * la demo hubo en el escaneo, [found] cuántos EPC plausibles.
     * Un [failed] NO resetea el contador de vacíos.
     */
    fun reportScrape(demoRoots: Int, found: Int, failed: Boolean = false) {
        val now = System.currentTimeMillis()
        val h = health
        health =
            if (failed) {
                // A failed scrape keeps the previous root count, found count and empty streak, so
                // demoMissing() stays false while failed is set.
                h.copy(lastScrapeAtMs = now, failed = true)
            } else {
                h.copy(
                    lastDemoRoots = demoRoots,
                    lastFound = found,
                    lastScrapeAtMs = now,
                    lastEpcAtMs = if (found > 0) now else h.lastEpcAtMs,
                    // La racha crece con cada scrape exitoso sin EPC y se
                    // reinicia al encontrar alguno.
                    emptyStreak = if (found == 0) h.emptyStreak + 1 else 0,
                    failed = false,
                    rssiUnavailable = true,
                )
            }
        healthListener?.invoke(health)
    }

    /** Línea única de salud para el log. */
    fun healthLine(): String {
        val h = health
        return "a11yHealth demoRoots=${h.lastDemoRoots} found=${h.lastFound} " +
            "emptyStreak=${h.emptyStreak} rssi=null failed=${h.failed}"
    }

    /** Lo llama el servicio al conectarse. */
    fun onServiceConnected(service: UhfDemoA11yService) {
        serviceRef.set(service)
        Log.i(TAG, "servicio de accesibilidad conectado")
    }

    fun onServiceDisconnected() {
        serviceRef.set(null)
        Log.i(TAG, "servicio de accesibilidad desconectado")
    }

    fun isServiceBound(): Boolean = serviceRef.get() != null

    /**
     * Returns false when no service is bound.
     */
    fun isDemoInForeground(): Boolean = serviceRef.get()?.isDemoForeground() ?: false

    /**
     * Conecta la sesión para recibir EPCs. [proximity] (opcional) recibe
     * cada EPC plausible, ANTES del deduplicador. El segundo arg es el RSSI,
     * que por esta vía siempre llega null.
     */
    fun setSink(
        onRead: ((TagRead) -> Unit)?,
        proximity: ((String, Int?) -> Unit)?,
    ) {
        this.onRead = onRead
        this.proximity = proximity
        // The inventory flag follows the sink, so passing a null onRead also stops the inventory
        // without clearing the dedup map.
        inventoryActive = onRead != null
        if (onRead != null) {
            lastSeen.clear()
            // Defaults put lastDemoRoots at -1, so demoMissing() and silentLossRisk() report false
            // until the first successful scrape after the sink turns on.
            health = ScrapeHealth()
            // Al encender: barrido inmediato.
            serviceRef.get()?.requestScrape("sink-on")
        }
    }

    /**
     * The lastSeen entries remain here and are only cleared when the next sink is set.
     */
    fun clearSink() {
        onRead = null
        proximity = null
        inventoryActive = false
        // El estado de salud se conserva; solo cae el listener.
        healthListener = null
    }

    /** Pide al servicio un último scrape antes de cerrar la sesión. */
    fun finalSweep(reason: String = "cierre") {
        serviceRef.get()?.requestScrape(reason)
    }

    /**
     * Llamado por el servicio con cada EPC detectado. Cada EPC se entrega una
     * sola vez por sesión. Si no hay sink conectado, solo lo registra.
     */
    fun emitEpc(raw: String, source: String = "ui") {
        // Trimming and uppercasing make the dedup key ignore case and surrounding whitespace.
        val clean = raw.trim().uppercase()
        if (!isPlausibleUhfEpc(clean)) return
        // La proximidad recibe cada EPC plausible, antes del deduplicador.
        proximity?.invoke(clean, null)
        val now = System.currentTimeMillis()
        // putIfAbsent is atomic, so an EPC reported twice, even from two threads, is delivered at
        // most once until the next setSink clears the map. The EPC is recorded even when no sink
        // is attached.
        if (lastSeen.putIfAbsent(clean, now) != null) return
        val read = onRead
        if (read == null) {
            Log.d(TAG, "EPC visto sin sink activo: $clean ($source)")
            return
        }
        Log.i(TAG, "EPC via a11y ($source): $clean")
        // Sin TID ni RSSI por esta vía.
        read.invoke(
            TagRead(epc = clean, rssi = null),
        )
    }

    /**
     * Filtro de ruido del scraping: acepta solo EPC hex de 24 a 32
     * caracteres con longitud par, que no sean todo 0 ni todo F, con al
     * menos 4 símbolos distintos y que no formen una secuencia hex corrida.
     */
    fun isPlausibleUhfEpc(epc: String): Boolean {
        val e = epc.uppercase()
        // The length rule allows only 24, 26, 28, 30 or 32 characters.
        val ok = epc.length in 24..32 && epc.length % 2 == 0 && e.all { it in '0'..'9' || it in 'A'..'F' }
        if (!ok) return false
        if (e.all { it == '0' }) return false
        if (e.all { it == 'F' }) return false
        // Rejects low-variety patterns, e.g. 24 characters alternating "AB" have only 2 distinct
        // symbols.
        if (e.toSet().size < 4) return false
        return !isTrivialHexSequence(e)
    }

    // Alfabeto hex en orden, base de la detección de secuencias corridas.
    private const val HEX = "0123456789ABCDEF"

    /**
     * Secuencia hex corrida (0-F ascendente o F-0 descendente, repetida cada
     * 16 posiciones): indica un patrón, no un EPC real.
     */
    internal fun isTrivialHexSequence(u: String): Boolean {
        // With indices modulo 16, "0123456789ABCDEF01234567" matches in ascending order and
        // "FEDCBA9876543210FEDCBA98" in descending order. Both are rejected.
        val forward = u.indices.all { u[it] == HEX[it % 16] }
        if (forward) return true
        return u.indices.all { u[it] == HEX[15 - it % 16] }
    }
}
