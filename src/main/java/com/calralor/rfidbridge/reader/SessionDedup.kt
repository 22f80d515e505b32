/*
 * Thread-safe first-sighting filter: admit uses putIfAbsent, so among concurrent callers with the
 * same id exactly one gets true, until reset clears the map for a new session.
 */
package com.calralor.rfidbridge.reader

import java.util.concurrent.ConcurrentHashMap

/**
 * Recuerda cada identificador ya admitido durante una misma sesión, para que
 * la misma etiqueta no entre dos veces.
 */
class SessionDedup {
    private val seen = ConcurrentHashMap<String, Long>()

    fun reset() = seen.clear()

    /** True la primera vez; false cuando esa pieza se ve repetida o está en blanco. */
    fun admit(id: String): Boolean =
        id.isNotBlank() && seen.putIfAbsent(id, System.currentTimeMillis()) == null

    fun size(): Int = seen.size
}
