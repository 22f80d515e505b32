package com.calralor.rfidbridge.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import com.google.gson.Gson
import com.calralor.rfidbridge.AppPrefs
import com.calralor.rfidbridge.BridgeApp
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.net.TlsCompat
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Worker de sync: 2 tareas alimentadas desde el mismo loop:
 *  1) Upload lecturas pendientes (offline queue → cola de envío).
 *  2) Download catálogo delta (cloud → offline catalog) si hay red.
 *
 * Auth + paging:
 *   - manda prefs.apiKey y, si hay, el session token
 *   - mantiene prefs.lastCatalogSyncAt (cursor) y lo manda como `since`
 *   - el server contesta con `sync_at`, lo persistimos
 *   - los items inactivos (active=false) se guardan igual
 */
class SyncWorker(
    private val context: Context,
    private val prefs: AppPrefs,
) {
    private val db = OfflineQueueDb(context)
    private val gson = Gson()
    /**
     * Ticks run one at a time on this thread, so the blocking execute() calls stay off the main
     * thread.
     */
    private val handlerThread = HandlerThread("sync-worker").apply { start() }
    private val handler = Handler(handlerThread.looper)
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }
        .build()

    private var callback: ((SyncStatus) -> Unit)? = null
    @Volatile private var running = false
    @Volatile private var stopped = false

    fun start(intervalMs: Long = 30_000L) {
        if (running) return
        running = true
        postNext(intervalMs)
    }

    fun stop() {
        stopped = true
        running = false
        handler.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
    }

    fun setCallback(cb: (SyncStatus) -> Unit) { callback = cb }

    private fun postNext(delayMs: Long) {
        if (!running) return
        handler.postDelayed({ tick() }, delayMs)
    }

    private fun tick() {
        if (!isOnline()) {
            emit("Sin conexión a red. Cola: ${db.countPending()}", isSyncing = false)
            postNext(30_000L); return
        }
        try {
            // 1. Upload reads
            uploadBatch()
            // 2. Download catalog delta
            downloadCatalogDelta()
        } catch (e: Exception) {
            // An exception from uploadBatch skips the catalog download for this tick.
            emit("Catálogo pendiente: ${e.message}", false)
        }
        // Every later tick waits a fixed 30 s. intervalMs only sets the first delay.
        postNext(30_000L)
    }

    private fun uploadBatch() {
        val app = context.applicationContext as BridgeApp
        val queue = app.queue
        while (true) {
            // Drains in batches of up to 500. It stops when getPendingReads returns an empty list
            // or the queue refuses a read.
            val batch = db.getPendingReads(500)
            if (batch.isEmpty()) return
            // Marcamos como synced después que el queue las aceptó.
            batch.forEach {
                check(queue.add(
                    ReadItem(
                        tagEpc = it.tagEpc,
                        location = it.location?.ifBlank { null } ?: "SIN-UBICACION",
                        readerId = it.readerId?.ifBlank { null } ?: prefs.readerId,
                        rssi = it.rssi?.toInt(),
                        deviceId = it.deviceId,
                        moduleContext = it.moduleContext ?: "bridge",
                        ingestId = it.ingestId,
                        operatorId = it.operatorId?.takeIf { s -> s.isNotBlank() },
                    )
                )) { queue.storageError ?: "No se pudo encolar la lectura" }
            }
            // Ids are marked only after every read in the batch was added. If add throws or refuses
            // a read (queue full, cipher unavailable), the exception reaches tick, the whole batch
            // stays pending, and reads already added are queued again with the same ingest_id.
            db.markSynced(batch.map { it.ingestId })
        }
    }

    private fun downloadCatalogDelta() {
        // With no stored cursor, the epoch start asks for the whole catalog.
        val since = prefs.lastCatalogSyncAt ?: "1970-01-01T00:00:00Z"
        // The timestamp holds ':', so it is encoded. For example "1970-01-01T00:00:00Z" becomes
        // "1970-01-01T00%3A00%3A00Z".
        val encoded = URLEncoder.encode(since, "UTF-8")
        try {
            var page = 1
            var nextSince: String? = null
            // Checked between pages, so stop() ends paging after the current page.
            while (!stopped) {
                val base = prefs.serverUrl.trim().trimEnd('/')
                if (!base.startsWith("http://") && !base.startsWith("https://")) return
                val req = Request.Builder()
                    .url("$base/api/v1/sync/catalog-delta?since=$encoded&page=$page&page_size=$CATALOG_DELTA_PAGE")
                    .get()
                    .header("X-Bridge-Api-Key", prefs.apiKey)
                val sess = prefs.sessionToken
                if (sess != null) req.header("Authorization", "Bearer $sess")

                // Inside use, return leaves downloadCatalogDelta itself, after the response is
                // closed. A non-2xx status or a missing body ends paging without saving the
                // cursor, so the next tick restarts at page 1.
                val body = http.newCall(req.build()).execute().use { r ->
                    if (!r.isSuccessful) return
                    r.body?.string() ?: return
                }
                val parsed = gson.fromJson(body, DeltaResponse::class.java) ?: return
                // Only the first page's sync_at becomes the next cursor, so later pages cannot
                // move it past the moment the delta began.
                if (page == 1) nextSince = parsed.sync_at

                parsed.items?.let { items ->
                    val converted = items.map { dto ->
                        OfflineQueueDb.OfflineItem(
                            id = dto.id, sku = dto.sku, name = dto.name,
                            barcode = dto.barcode, brand = dto.brand,
                            category = dto.category, size = dto.size,
                            color = dto.color, season = dto.season,
                            active = dto.active,
                            updatedAt = dto.updated_at,
                        )
                    }
                    // Each page is upserted as it arrives. If a later page fails, earlier pages
                    // stay stored while the cursor stays old, and the next run upserts them again.
                    db.upsertItems(converted)
                }
                parsed.tags?.let { tags ->
                    db.upsertTags(tags.map { t ->
                        OfflineQueueDb.OfflineTag(
                            id = t.id,
                            epc = t.epc,
                            itemId = t.item_id,
                            kind = t.kind,
                        )
                    })
                }
                // has_more is compared with true, so a missing or null value ends paging.
                if (parsed.has_more == true) {
                    page++
                    continue
                }
                // Termino el delta — guardamos el cursor para la próxima corrida.
                if (nextSince != null) prefs.lastCatalogSyncAt = nextSince
                return
            }
        } catch (e: Exception) {
            // Se ignora: el cursor no avanza y el próximo tick reintenta.
        }
    }

    private fun emit(msg: String, isSyncing: Boolean) {
        callback?.invoke(SyncStatus(db.countPending(), msg, isSyncing))
    }

    private fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private data class DeltaResponse(
        val items: List<ItemDto>?,
        val tags: List<TagDto>?,
        val has_more: Boolean? = false,
        val sync_at: String? = null,
    )
    private data class ItemDto(
        val id: String, val sku: String, val name: String?, val barcode: String?,
        val brand: String?, val category: String?, val size: String?,
        val color: String?, val season: String?, val active: Boolean,
        val updated_at: String?,
    )
    private data class TagDto(val id: String, val epc: String, val item_id: String?, val kind: String?)
    data class SyncStatus(val pendingReads: Int, val lastMessage: String, val isSyncing: Boolean)

    companion object {
        private const val CATALOG_DELTA_PAGE = 200
    }
}
