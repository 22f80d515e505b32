/*
 * Keeps an in-memory list of inventory counting sessions and mirrors changes to an encrypted JSON
 * file written through AtomicFile. The constructor loads the file once. Every method that reads or
 * changes the list synchronizes on one lock, and each change calls persist, which serializes the
 * whole list, seals it and replaces the file. Save failures are recorded in storageError rather
 * than thrown, and a history that could not be read is moved aside before the first write instead
 * of being overwritten.
 */
package com.calralor.rfidbridge

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.security.AtRestCipher
import java.io.File

class InventorySessionManager(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "inventory_sessions.json"))
    private val gson = Gson()
    private val lock = Any()
    private val sessions = mutableListOf<InventorySession>()
    /**
     * Holds the last storage failure and is cleared only by a persist whose write finishes, so it
     * stays set until a save succeeds.
     */
    var storageError: String? = null
        private set
    // Set while the file holds a history that load could not read; the next write moves it aside.
    private var damaged = false

    init { load() }

    fun create(name: String, type: String, siteId: String? = null, locationId: String? = null, operatorId: String? = null, operatorName: String? = null, expectedItems: List<String> = emptyList()): InventorySession {
        val session = InventorySession(name = name, type = type, siteId = siteId, locationId = locationId, operatorId = operatorId, operatorName = operatorName, expectedItems = expectedItems)
        synchronized(lock) {
            sessions += session
            persistOrRemember()
        }
        return session
    }

    /**
     * Sessions keep insertion order, so this is the most recently created session that is still
     * open, or null.
     */
    fun activeSession(): InventorySession? = synchronized(lock) { sessions.lastOrNull { it.isOpen } }

    fun list(): List<InventorySession> = synchronized(lock) { sessions.sortedByDescending { it.createdAt } }

    fun get(id: String): InventorySession? = synchronized(lock) { sessions.find { it.id == id } }

    fun appendReads(sessionId: String, reads: List<ReadItem>, captured: Boolean = false): String? = synchronized(lock) {
        // With captured set, reads can go to a paused or closed session; an unknown id returns
        // null without writing.
        val session = sessions.find { it.id == sessionId && (it.isOpen || captured) } ?: return null
        session.reads.addAll(reads)
        // On failure the reads stay in memory although the file was not updated.
        runCatching { persist() }.onFailure {
            storageError = it.message ?: "No se pudo guardar el historial de conteo"
            Log.e("InventorySession", storageError, it)
        }
        // This is null after a successful save, because persist clears storageError.
        return storageError
    }

    fun pause(sessionId: String) = synchronized(lock) {
        sessions.find { it.id == sessionId && it.isOpen }?.status = "paused"
        persistOrRemember()
    }

    fun resume(sessionId: String) = synchronized(lock) {
        sessions.find { it.id == sessionId && it.isPaused }?.status = "open"
        persistOrRemember()
    }

    fun close(sessionId: String) = synchronized(lock) {
        // Unlike pause and resume there is no status filter, so closing an already closed session
        // overwrites closedAt.
        sessions.find { it.id == sessionId }?.apply {
            status = "closed"
            closedAt = System.currentTimeMillis()
        }
        persistOrRemember()
    }

    fun delete(sessionId: String) = synchronized(lock) {
        sessions.removeAll { it.id == sessionId }
        persistOrRemember()
    }

    private fun persistOrRemember() {
        runCatching { persist() }.onFailure {
            storageError = it.message ?: "No se pudo guardar el historial de conteo"
            Log.e("InventorySession", storageError, it)
        }
    }

    private fun persist() {
        val json = gson.toJson(sessions)
        // Encrypting comes first, so an unavailable cipher throws before the damaged file is
        // renamed or any write starts.
        val sealed = AtRestCipher.encryptUtf8(json)
            ?: throw IllegalStateException("Cifrado no disponible: el historial de conteo no se escribió en claro")
        if (damaged) {
            // The unreadable file is renamed aside with a timestamp so the write below cannot
            // replace it; if the rename fails, check throws and damaged stays true.
            check(file.baseFile.renameTo(File("${file.baseFile.path}.damaged-${System.currentTimeMillis()}"))) { "No se pudo apartar el historial ilegible" }
            damaged = false
        }
        val out = file.startWrite()
        try {
            out.write(sealed.toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
            storageError = null
        } catch (ex: Exception) {
            // failWrite discards the partial write, so the previous file stays the readable copy.
            file.failWrite(out)
            throw ex
        }
    }

    private fun load() {
        try {
            // After an interrupted write AtomicFile may leave only its .bak backup, which
            // readFully can restore, so either file counts as existing history.
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return
            // Damage is assumed until parsing succeeds, so every early return below leaves the
            // file to be moved aside on the next write.
            damaged = true
            val raw = String(file.readFully(), Charsets.UTF_8)
            val trimmed = raw.trimStart()
            val json = when {
                AtRestCipher.isSealed(raw) -> AtRestCipher.decryptUtf8(raw)
                    ?: run { storageError = "No se pudo descifrar el historial de conteo; el archivo se conservó"; return }
                trimmed.startsWith("[") || trimmed.startsWith("{") -> raw
                else -> { storageError = "Historial de conteo ilegible; el archivo se conservó"; return }
            }
            val type = object : TypeToken<List<InventorySession>>() {}.type
            val loaded: List<InventorySession> = try {
                gson.fromJson(json, type) ?: emptyList()
            } catch (ex: Exception) {
                // Preserve the file; never overwrite a damaged session history.
                storageError = "Historial de conteo ilegible; el archivo se conservó"
                Log.e("InventorySession", storageError, ex)
                return
            }
            sessions += loaded
            damaged = false
            // Plain JSON is rewritten sealed at once; if that fails, the outer catch records the
            // error and the loaded sessions stay in memory.
            if (!AtRestCipher.isSealed(raw)) persist()
        } catch (ex: Exception) {
            storageError = "No se pudo recuperar el historial; el archivo se conservó"
            Log.e("InventorySession", storageError, ex)
        }
    }
}
