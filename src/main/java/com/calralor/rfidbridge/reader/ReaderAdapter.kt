package com.calralor.rfidbridge.reader

import android.content.Context

/**
 * Abstracción sobre cada lector RFID que soporta la app (driver por lector).
 *
 * Todas las lecturas pasan por [startInventory] con un callback.
 */
interface ReaderAdapter {
    /** Nombre legible usado en logs y en la pill de estado. */
    val name: String

    /** Devuelve true si el SDK/dispositivo está disponible. */
    fun isAvailable(): Boolean

    /** Conexión explícita (iniciar escucha, negociar permisos, etc.). */
    fun connect(context: Context): Boolean

    /** Arranca la escucha continua. Cada lectura válida sale por [onRead]. */
    fun startInventory(onRead: (TagRead) -> Unit)

    /** Detiene el escaneo y libera listeners. */
    fun stopInventory()

    /** ¿Quedó arrancada la escucha? (`connect` y `startInventory` son separados). */
    fun inventoryStarted(): Boolean = true

    /** Libera recursos del lector. */
    fun disconnect()

    /** Nivel de batería % si la marca lo expone, null si no. */
    fun batteryLevel(): Int? = null

    /** Estado del módulo, para mostrar QUÉ pasa cuando el lector no anda. */
    fun hardwareStatus(): String? = null

    /**
     * Cada EPC que el lector oye, ANTES del filtro de sesión y de los repeats.
     */
    var proximityListener: ((epc: String, rssi: Int?) -> Unit)?

    /**
     * Avisa en qué estado cae el módulo y si hace falta una acción.
     * Por defecto no hace nada.
     */
    fun setStatusListener(listener: ((line: String, needsAction: Boolean) -> Unit)?) {}
}
