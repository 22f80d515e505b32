package com.calralor.rfidbridge

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Geiger por RSSI: pita más seguido cuanto más cerca está el tag buscado.
 * Sin lecturas recientes del tag emite un pitido corto de búsqueda a ritmo fijo.
 */
class GeigerLocator {

    enum class Proximity { NONE, FAR, NEAR, VERY_NEAR }

    /**
     * Ticks and the onState callback always run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var onState: ((Proximity) -> Unit)? = null
    @Volatile var target: String? = null
        private set
    @Volatile private var lastSeen = 0L
    @Volatile private var lastRssi: Int? = null
    private var tone: ToneGenerator? = null
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val age = System.currentTimeMillis() - lastSeen
            // Zero means no read since start, and a read older than 900 ms counts as lost.
            val fresh = lastSeen != 0L && age <= FRESH_MS
            val strength = if (fresh) strength01(lastRssi) else 0.0
            val prox = when {
                !fresh -> Proximity.NONE
                strength >= 0.75 -> Proximity.VERY_NEAR
                strength >= 0.40 -> Proximity.NEAR
                else -> Proximity.FAR
            }
            onState?.invoke(prox)
            if (fresh) {
                try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS) } catch (_: Throwable) {}
            } else {
                try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 30) } catch (_: Throwable) {}
            }
            // Más fuerza = ritmo más rápido (clic acelerado estilo contador Geiger).
            val interval = if (fresh) (MAX_INTERVAL_MS - strength * (MAX_INTERVAL_MS - MIN_INTERVAL_MS)).toLong()
                           else SEARCH_TICK_MS
            handler.postDelayed(this, interval)
        }
    }

    /** Llamado por cada lectura de proximidad; solo cuenta si [epc] es el objetivo. */
    fun onProximity(epc: String, rssi: Int?) {
        val t = target ?: return
        // The match ignores case, but target is stored trimmed and uppercased while epc is not
        // trimmed.
        if (epc.equals(t, true)) { lastSeen = System.currentTimeMillis(); lastRssi = rssi }
    }

    fun start(targetEpc: String, onState: (Proximity) -> Unit) {
        target = targetEpc.trim().uppercase()
        this.onState = onState
        lastSeen = 0L
        lastRssi = null
        if (tone == null) tone = try { ToneGenerator(AudioManager.STREAM_MUSIC, 100) } catch (_: Throwable) { null }
        // Calling again while running only swaps target and callback and never starts a second
        // tick loop.
        if (!running) { running = true; handler.post(tick) }
    }

    fun stop() {
        running = false
        target = null
        onState = null
        // Drops pending ticks, and running = false stops a tick already queued.
        handler.removeCallbacksAndMessages(null)
        try { tone?.release() } catch (_: Throwable) {}
        tone = null
    }

    val isActive: Boolean get() = running && target != null

    /** 0 (lejos) .. 1 (muy cerca). null rssi -> se asume cerca. */
    private fun strength01(rssi: Int?): Double {
        // A null RSSI gives 0.85, which maps to VERY_NEAR.
        if (rssi == null) return 0.85
        val clamped = rssi.coerceIn(RSSI_FAR, RSSI_NEAR)
        // For example, -55 gives (−55 + 78) / 46 = 0.5.
        return (clamped - RSSI_FAR).toDouble() / (RSSI_NEAR - RSSI_FAR) // 0..1
    }

    companion object {
        private const val RSSI_NEAR = -32   // >= esto => "muy cerca"
        private const val RSSI_FAR = -78    // <= esto => "lejos"
        private const val MIN_INTERVAL_MS = 90.0
        private const val MAX_INTERVAL_MS = 520.0
        private const val BEEP_MS = 55
        private const val FRESH_MS = 900L
        private const val SEARCH_TICK_MS = 850L
    }
}
