/*
 * Local SQLite store for an RFID client that holds a queue of tag reads waiting for upload and a
 * cached catalog of items and tags. Reads enter through insertRead with synced set to 0.
 * getPendingReads hands them out oldest first in batches, and they leave the pending set only
 * through markSynced or markAllSynced. incrementAttempts records a failed upload but keeps the row
 * pending. Catalog rows are replaced by id in batches and looked up case-insensitively by sku or
 * barcode. Every method reaches the database through SQLiteOpenHelper, so the first call creates
 * or upgrades the schema.
 */
package com.calralor.rfidbridge.sync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson

class OfflineQueueDb(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    
    companion object {
        const val DATABASE_NAME = "rfid_offline.db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which drops every table,
         * including reads not yet synced.
         */
        const val DATABASE_VERSION = 2
        const val TABLE_READS = "reads"
        const val TABLE_ITEMS = "items"
        const val TABLE_TAGS = "tags"
    }
    
    private val gson = Gson()
    
    /**
     * One queued read, keyed by ingestId, which the reads table holds as UNIQUE. createdAt
     * defaults to the construction time in epoch milliseconds and sets the upload order.
     */
    data class OfflineRead(
        val ingestId: String,
        val tagEpc: String,
        val location: String? = null,
        val readerId: String? = null,
        val rssi: Double? = null,
        val deviceId: String? = null,
        val moduleContext: String? = null,
        val operatorId: String? = null,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * One catalog row. active is stored as the integer 1 or 0.
     */
    data class OfflineItem(
        val id: String,
        val sku: String,
        val name: String? = null,
        val barcode: String? = null,
        val brand: String? = null,
        val category: String? = null,
        val size: String? = null,
        val color: String? = null,
        val season: String? = null,
        val active: Boolean = true,
        val updatedAt: String? = null
    )

    data class OfflineTag(
        val id: String,
        val epc: String,
        val itemId: String? = null,
        val kind: String? = null
    )

    /**
     * The synced flag (0 or 1) and sync_attempts start at 0 through column defaults. IF NOT EXISTS
     * lets onUpgrade call this again after its drops without failing on a table that still exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_READS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ingest_id TEXT UNIQUE NOT NULL,
                tag_epc TEXT NOT NULL,
                location TEXT,
                reader_id TEXT,
                rssi REAL,
                device_id TEXT,
                module_context TEXT,
                operator_id TEXT,
                created_at INTEGER NOT NULL,
                synced INTEGER DEFAULT 0,
                sync_attempts INTEGER DEFAULT 0,
                last_error TEXT
            )
        """.trimIndent())
        
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_ITEMS (
                id TEXT PRIMARY KEY,
                sku TEXT NOT NULL,
                name TEXT,
                barcode TEXT,
                brand TEXT,
                category TEXT,
                size TEXT,
                color TEXT,
                season TEXT,
                active INTEGER DEFAULT 1,
                updated_at TEXT
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_TAGS (
                id TEXT PRIMARY KEY,
                epc TEXT NOT NULL,
                item_id TEXT,
                kind TEXT
            )
        """.trimIndent())
    }
    
    // Any schema change discards the local data and recreates all tables.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_READS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ITEMS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TAGS")
        // Rebuilds the empty schema once all three tables are gone.
        onCreate(db)
    }
    
    /**
     * Returns the new row id, or -1 when the ingest_id already exists because of CONFLICT_IGNORE.
     * Queuing the same read twice therefore keeps the first row and its synced state unchanged.
     */
    fun insertRead(read: OfflineRead): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("ingest_id", read.ingestId)
            put("tag_epc", read.tagEpc)
            put("location", read.location)
            put("reader_id", read.readerId)
            put("rssi", read.rssi)
            put("device_id", read.deviceId)
            put("module_context", read.moduleContext)
            put("operator_id", read.operatorId)
            put("created_at", read.createdAt)
            put("synced", 0)
            put("sync_attempts", 0)
        }
        return db.insertWithOnConflict(TABLE_READS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }
    
    /**
     * Returns up to limit pending reads by ascending created_at. For example, with 250 pending and
     * limit 100, it returns the 100 oldest. Rows stay pending until they are marked, so a second
     * call without marking returns the same batch. sync_attempts and last_error are not read here.
     */
    fun getPendingReads(limit: Int = 100): List<OfflineRead> {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_READS,
            null,
            "synced = 0",
            null,
            null,
            null,
            "created_at ASC",
            limit.toString()
        )
        
        val reads = mutableListOf<OfflineRead>()
        while (cursor.moveToNext()) {
            reads.add(OfflineRead(
                ingestId = cursor.getString(cursor.getColumnIndexOrThrow("ingest_id")),
                tagEpc = cursor.getString(cursor.getColumnIndexOrThrow("tag_epc")),
                location = cursor.getString(cursor.getColumnIndexOrThrow("location")),
                readerId = cursor.getString(cursor.getColumnIndexOrThrow("reader_id")),
                rssi = if (!cursor.isNull(cursor.getColumnIndexOrThrow("rssi"))) 
                    cursor.getDouble(cursor.getColumnIndexOrThrow("rssi")) else null,
                deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                moduleContext = cursor.getString(cursor.getColumnIndexOrThrow("module_context")),
                operatorId = cursor.getString(cursor.getColumnIndexOrThrow("operator_id")),
                createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
            ))
        }
        cursor.close()
        return reads
    }
    
    /**
     * Runs one UPDATE per id inside a single transaction, so the whole list is marked or none of
     * it is. Ids with no matching row change nothing and raise no error.
     */
    fun markSynced(ingestIds: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ingestIds.forEach { ingestId ->
                val values = ContentValues().apply {
                    put("synced", 1)
                }
                db.update(TABLE_READS, values, "ingest_id = ?", arrayOf(ingestId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    
    /**
     * Adds exactly 1 to sync_attempts for each matching row and overwrites last_error. The rows
     * stay at synced 0, so getPendingReads returns them again.
     */
    fun incrementAttempts(ingestIds: List<String>, error: String?) {
        val db = writableDatabase
        // Single quotes are doubled so the values can sit inside SQL string literals.
        val errorStr = error?.replace("'", "''") ?: ""
        db.beginTransaction()
        try {
            ingestIds.forEach { ingestId ->
                db.execSQL("""
                    UPDATE $TABLE_READS
                    SET sync_attempts = sync_attempts + 1,
                        last_error = '$errorStr'
                    WHERE ingest_id = '${ingestId.replace("'", "''")}'
                """.trimIndent())
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    
    /**
     * Flags every pending row in one statement, including rows never returned by getPendingReads.
     */
    fun markAllSynced() {
        val db = writableDatabase
        db.execSQL("UPDATE $TABLE_READS SET synced = 1 WHERE synced = 0")
    }
    
    fun countPending(): Int {
        val db = readableDatabase
        // COUNT(*) always yields one row. The moveToFirst guard keeps the count at 0 if no row
        // arrives.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_READS WHERE synced = 0", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    /**
     * CONFLICT_REPLACE on the id primary key removes the old row and inserts the new one. Fields
     * left null in the new item therefore become NULL and do not keep their old values. The whole
     * batch commits in one transaction.
     */
    fun upsertItems(items: List<OfflineItem>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            items.forEach { item ->
                val values = ContentValues().apply {
                    put("id", item.id)
                    put("sku", item.sku)
                    put("name", item.name)
                    put("barcode", item.barcode)
                    put("brand", item.brand)
                    put("category", item.category)
                    put("size", item.size)
                    put("color", item.color)
                    put("season", item.season)
                    put("active", if (item.active) 1 else 0)
                    put("updated_at", item.updatedAt)
                }
                db.insertWithOnConflict(TABLE_ITEMS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * COLLATE NOCASE makes a search for ab-1 match a stored AB-1. This applies to ASCII letters
     * only.
     */
    fun findItemBySku(sku: String): OfflineItem? = findItemBy("sku = ? COLLATE NOCASE", sku)

    fun findItemByBarcode(barcode: String): OfflineItem? = findItemBy("barcode = ? COLLATE NOCASE", barcode)

    /**
     * A blank argument returns null without running a query. sku and barcode are not unique, so
     * the limit of 1 returns a single match. With no ORDER BY, which row comes back is unspecified
     * when several rows match.
     */
    private fun findItemBy(where: String, arg: String): OfflineItem? {
        if (arg.isBlank()) return null
        val db = readableDatabase
        val cursor = db.query(TABLE_ITEMS, null, where, arrayOf(arg), null, null, null, "1")
        return cursor.use {
            // use is inline, so this return leaves findItemBy directly, and use still closes the
            // cursor on the way out.
            if (!it.moveToFirst()) return null
            OfflineItem(
                id = it.getString(it.getColumnIndexOrThrow("id")),
                sku = it.getString(it.getColumnIndexOrThrow("sku")),
                name = it.getString(it.getColumnIndexOrThrow("name")),
                barcode = it.getString(it.getColumnIndexOrThrow("barcode")),
                brand = it.getString(it.getColumnIndexOrThrow("brand")),
                category = it.getString(it.getColumnIndexOrThrow("category")),
                size = it.getString(it.getColumnIndexOrThrow("size")),
                color = it.getString(it.getColumnIndexOrThrow("color")),
                season = it.getString(it.getColumnIndexOrThrow("season")),
                active = it.getInt(it.getColumnIndexOrThrow("active")) == 1,
                updatedAt = it.getString(it.getColumnIndexOrThrow("updated_at"))
            )
        }
    }

    /**
     * Empties both catalog tables and leaves the reads queue untouched.
     */
    fun clearCatalog() {
        val db = writableDatabase
        db.delete(TABLE_ITEMS, null, null)
        db.delete(TABLE_TAGS, null, null)
    }

    /**
     * Uses the same replace-by-id rule as upsertItems. epc is not unique, so two tag ids with the
     * same epc both remain.
     */
    fun upsertTags(tags: List<OfflineTag>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            tags.forEach { tag ->
                val values = ContentValues().apply {
                    put("id", tag.id)
                    put("epc", tag.epc)
                    put("item_id", tag.itemId)
                    put("kind", tag.kind)
                }
                db.insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
