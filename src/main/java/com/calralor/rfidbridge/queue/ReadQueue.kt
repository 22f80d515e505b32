/*
 * Keeps RFID reads in a SQLite table until they are acknowledged, each stored as an encrypted JSON
 * payload keyed by its ingest id. Construction opens the database, imports the old JSON file once
 * behind a marker in the migrations table, and then encrypts any rows still in plain text. A
 * sender calls peekBatch, then ackIds or quarantine for what it got back. ackIds also records
 * rental projects in the applications table, which applications and applied walk and clear. Every
 * public method takes the same lock, and storageError holds the latest storage failure message.
 */
package com.calralor.rfidbridge.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calralor.rfidbridge.net.ReadItem
import java.io.File

/**
 * Cola persistente de lecturas en SQLite: el JSON anterior se migra una vez,
 * los payloads se guardan cifrados (el ingest_id queda en claro como clave) y
 * acuses y rechazos son transacciones/updates puntuales, no reescrituras
 * completas del archivo.
 */
class ReadQueue(context: Context) {
    private val gson = Gson()
    private val lock = Any()
    // Tope del backlog sin enviar: cuando está lleno se rechazan lecturas
    // nuevas y se preservan las ya leídas.
    internal var pendingCap = MAX_PENDING
    var storageError: String? = null
        private set

    fun add(item: ReadItem): Boolean {
        synchronized(lock) {
            // size counts only pending rows, so rejected rows never block new reads; with a cap of
            // 20000, 20000 pending rows and 5 rejected ones, the add is refused.
            if (size >= pendingCap) {
                storageError = "Cola llena ($pendingCap). Envía las lecturas pendientes antes de seguir."
                return false
            }
            val inserted = insert(item)
            // Only the full-queue message is cleared here; an encryption failure message stays
            // set.
            if (inserted && storageError?.startsWith("Cola llena") == true) storageError = null
            return inserted
        }
    }

    val size: Int get() = synchronized(lock) { count("error IS NULL") }

    val rejectedSize: Int get() = synchronized(lock) { count("error IS NOT NULL") }

    /**
     * The where clause is interpolated into the SQL; it is only ever called with the two fixed
     * clauses above.
     */
    private fun count(where: String): Int = helper.readableDatabase
        .rawQuery("SELECT COUNT(*) FROM reads WHERE $where", null)
        .use { it.moveToFirst(); it.getInt(0) }

    fun peekBatch(max: Int): List<ReadItem> = synchronized(lock) {
        helper.readableDatabase
            .rawQuery("SELECT payload FROM reads WHERE error IS NULL ORDER BY seq LIMIT ?", arrayOf(max.toString()))
            .use { cursor ->
                buildList {
                    // Rows that fail to decode are skipped but stay in the table, so a batch can
                    // be shorter than max while size does not change.
                    while (cursor.moveToNext()) decodePayload(cursor.getString(0))?.let(::add)
                }
            }
    }

    fun ackIds(items: List<ReadItem>) {
        synchronized(lock) {
            transaction {
                // All deletes and application inserts for the batch commit together or roll back
                // together.
                items.forEach { item ->
                    if (!item.contextRef.isNullOrBlank() &&
                        item.moduleContext in listOf("rental_prep", "rental_return")
                    ) {
                        val mode = if (item.moduleContext == "rental_return") "return" else "prep"
                        // The (project, mode) primary key plus INSERT OR IGNORE means repeated
                        // acks for one project add a single job and keep any cursor it already
                        // has.
                        helper.writableDatabase.execSQL(
                            "INSERT OR IGNORE INTO applications(project,mode) VALUES (?,?)",
                            arrayOf(item.contextRef, mode)
                        )
                    }
                    helper.writableDatabase.delete("reads", "ingest_id=?", arrayOf(item.ingestId))
                }
            }
        }
    }

    /**
     * Returns the number of rows updated, which is 0 for an unknown id; a marked row leaves size
     * and peekBatch and is counted in rejectedSize.
     */
    fun quarantine(id: String?, error: String): Int = synchronized(lock) {
        helper.writableDatabase.update("reads", android.content.ContentValues().apply { put("error", error) },
            "ingest_id=?", arrayOf(id))
    }

    data class Application(val project: String, val mode: String, val cursor: String?)

    fun applications(): List<Application> = synchronized(lock) {
        helper.readableDatabase.rawQuery("SELECT project,mode,cursor FROM applications", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    Application(cursor.getString(0), cursor.getString(1), cursor.getString(2))
                )
            }
        }
    }

    /**
     * When complete, the job row is deleted; otherwise the cursor is saved so a later pass can
     * resume from it. Returns the number of affected rows.
     */
    fun applied(job: Application, cursor: String?, complete: Boolean): Int = synchronized(lock) {
        if (complete) {
            helper.writableDatabase.delete("applications", "project=? AND mode=?", arrayOf(job.project, job.mode))
        } else {
            helper.writableDatabase.update("applications", android.content.ContentValues().apply {
                put("cursor", cursor)
            }, "project=? AND mode=?", arrayOf(job.project, job.mode))
        }
    }

    fun clear() {
        // Removes rejected rows as well as pending ones; the applications table is left as it is.
        synchronized(lock) { helper.writableDatabase.delete("reads", null, null) }
    }

    fun retryRejected() {
        // No cap check is made, so size can end up above pendingCap.
        synchronized(lock) { helper.writableDatabase.execSQL("UPDATE reads SET error=NULL WHERE error IS NOT NULL") }
    }

    // ---- persistencia privada ----

    private class DeliveryDb(context: Context) : SQLiteOpenHelper(context, "bridge_delivery.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // seq gives the FIFO order used by peekBatch; the UNIQUE ingest_id makes a re-added
            // read collapse into its existing row.
            db.execSQL("CREATE TABLE reads (seq INTEGER PRIMARY KEY AUTOINCREMENT, ingest_id TEXT UNIQUE NOT NULL, payload TEXT NOT NULL, error TEXT)")
            // The index matches peekBatch's filter on error and its ordering by seq.
            db.execSQL("CREATE INDEX reads_pending ON reads(error,seq)")
            db.execSQL("CREATE TABLE applications (project TEXT NOT NULL, mode TEXT NOT NULL, cursor TEXT, PRIMARY KEY(project, mode))")
            db.execSQL("CREATE TABLE migrations (name TEXT PRIMARY KEY)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Initialized before the init block below, because property initializers and init blocks run
     * in textual order.
     */
    private val helper = DeliveryDb(context)
    var migrationError: String? = null
        private set

    private fun insert(item: ReadItem): Boolean {
        // A blank id gets a random UUID, so every stored row has a key that ackIds and quarantine
        // can match.
        val value = if (item.ingestId.isNullOrBlank()) item.copy(ingestId = java.util.UUID.randomUUID().toString()) else item
        val payload = com.calralor.rfidbridge.security.AtRestCipher.encryptUtf8(gson.toJson(value))
        // A null from the cipher means the read is refused rather than written in plain text.
        if (payload == null) {
            storageError = "Cifrado no disponible: la lectura no se guardó en claro"
            return false
        }
        // If a row with the same ingest_id already exists, it is left untouched and the method
        // still returns true.
        helper.writableDatabase.execSQL(
            "INSERT OR IGNORE INTO reads(ingest_id,payload) VALUES (?,?)",
            arrayOf(value.ingestId, payload)
        )
        return true
    }

    /** Las lecturas que no se pueden descifrar NO se consumen ni se borran:
     *  permanecen en la cola hasta poder descifrarse y se avisa
     *  al despachador. Perder la clave de seguridad jamás debe costarle datos. */
    private fun decodePayload(raw: String): ReadItem? {
        // Rows that are not sealed are treated as plain JSON, which covers rows that
        // sealLegacyPayloads could not yet encrypt.
        val json = if (com.calralor.rfidbridge.security.AtRestCipher.isSealed(raw)) {
            com.calralor.rfidbridge.security.AtRestCipher.decryptUtf8(raw) ?: run {
                storageError = "Hay lecturas que no se pudieron descifrar; se conservan en la cola"
                return null
            }
        } else raw
        return try {
            gson.fromJson(json, ReadItem::class.java)
        } catch (e: Exception) {
            storageError = "Lectura de la cola ilegible"
            android.util.Log.e("ReadQueue", storageError, e)
            null
        }
    }

    /** Cifra en su lugar las filas que quedaron en claro. */
    private fun sealLegacyPayloads() {
        // Without a usable cipher, plain rows stay as they are and are still read through
        // decodePayload.
        if (!com.calralor.rfidbridge.security.AtRestCipher.available()) return
        val db = helper.writableDatabase
        val legacy = mutableListOf<Pair<Long, String>>()
        // Rows are collected first and updated afterwards, so no cursor is open while the table is
        // being written.
        db.rawQuery("SELECT seq, payload FROM reads WHERE payload NOT LIKE 'RBENC1:%'", null).use { c ->
            while (c.moveToNext()) legacy.add(c.getLong(0) to (c.getString(1) ?: continue))
        }
        if (legacy.isEmpty()) return
        transaction {
            for ((seq, payload) in legacy) {
                // A row that fails to encrypt stays in plain text and is tried again the next time
                // the queue is constructed.
                val sealed = com.calralor.rfidbridge.security.AtRestCipher.encryptUtf8(payload) ?: continue
                db.execSQL("UPDATE reads SET payload=? WHERE seq=?", arrayOf(sealed, seq))
            }
        }
    }

    /**
     * An exception from block skips setTransactionSuccessful, so endTransaction rolls everything
     * back and the exception propagates.
     */
    private fun transaction(block: () -> Unit) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    init {
        val legacyFile = File(context.filesDir, "pending_reads.json")
        val db = helper.writableDatabase
        // The marker row, not the file's presence, decides whether the import has already run.
        val migrated = db.rawQuery("SELECT 1 FROM migrations WHERE name='json'", null)
            .use { it.moveToFirst() }
        // The legacy file is never deleted; the marker is what prevents a second import.
        if (!migrated && legacyFile.exists()) {
            try {
                // Gson returns null for an empty file, so requireNotNull turns that case into an
                // exception and the catch below records migrationError.
                val items: List<ReadItem> = requireNotNull(
                    gson.fromJson<List<ReadItem>>(
                        legacyFile.readText(),
                        object : TypeToken<List<ReadItem>>() {}.type
                    )
                )
                // insert does not check pendingCap, so an imported backlog can exceed the cap.
                transaction {
                    // A read that cannot be sealed throws, rolling back the rows and the marker.
                    for (item in items) check(insert(item)) { storageError.orEmpty() }
                    db.execSQL("INSERT INTO migrations(name) VALUES ('json')")
                }
            } catch (e: Exception) {
                // La cola anterior sigue intacta en su archivo; el fallo queda
                // expuesto en migrationError.
                migrationError = "Cola anterior conservada: no pudo migrarse (${e.javaClass.simpleName})"
                android.util.Log.e("ReadQueue", migrationError, e)
            }
        }
        // Runs on every construction, after the migration, so imported rows are encrypted as well.
        sealLegacyPayloads()
    }

    companion object {
        /**
         * The default value of pendingCap; pendingCap itself can be changed from inside the
         * module.
         */
        const val MAX_PENDING = 20000
    }
}
