package com.calralor.rfidbridge

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.sync.OfflineQueueDb
import com.calralor.rfidbridge.sync.SyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Model
import java.util.concurrent.TimeUnit

@RunWith(BridgeTestRunner::class)
class CatalogSyncTest {

    /** The active network gains (or loses) internet access, as the host reports it. */
    private fun online(on: Boolean) {
        val cm = Stage.app.getSystemService(ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        else shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun tagCount(): Int = OfflineQueueDb(Stage.app).use { db ->
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM tags", null).use { it.moveToFirst(); it.getInt(0) }
    }

    private fun syncLoopers() = ShadowLooper.getAllLoopers().filter { it.thread.name == "sync-worker" && it.thread.isAlive }.toSet()

    /** One tick of a SyncWorker started now, waited for on its own looper. */
    private fun syncOnce(prefs: AppPrefs) {
        val before = syncLoopers()
        val worker = SyncWorker(Stage.app, prefs)
        worker.start(0)
        val looper = (syncLoopers() - before).single()
        shadowOf(looper).idle()
        worker.stop()
        looper.thread.join(5_000)
    }

    @Test
    fun syncWorkerStartedByMainMovesReadsAndDownloadsCatalog() {
        val prefs = Stage.signedIn()
        val db = OfflineQueueDb(Stage.app)
        db.insertRead(OfflineQueueDb.OfflineRead("off-1", "E280117000000201A0000001", location = "Probadores"))
        db.insertRead(OfflineQueueDb.OfflineRead("off-2", "E280117000000201A0000002", rssi = -51.0))
        online(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // First tick offline: the status line reaches Diag.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        Stage.waitUntil { Diag.snapshot().any { it.contains("catalog: Sin conexión a red. Cola: 2") } }
        online(true)
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        Stage.waitUntil { prefs.lastCatalogSyncAt != null }
        assertEquals(0, db.countPending())
        val queued = Stage.app.queue.peekBatch(10).associateBy { it.ingestId }
        assertEquals("Probadores", queued["off-1"]!!.location)
        assertEquals("SIN-UBICACION" to "RDR-001", queued["off-2"]!!.location to queued["off-2"]!!.readerId)
        assertEquals(-51, queued["off-2"]!!.rssi)
        assertEquals("CAM-AZ-M", db.findItemByBarcode("7801234000018")!!.sku)
        assertFalse(db.findItemBySku("BUF-GR-U")!!.active)
        assertEquals(8, tagCount())
        main.pause().stop().destroy()
    }

    @Test
    fun offlineReadsStayPendingWhileTheQueueRefusesThem() {
        val prefs = Stage.signedIn()
        online(true)
        val db = OfflineQueueDb(Stage.app)
        db.insertRead(OfflineQueueDb.OfflineRead("off-1", "E280117000000201A0000001"))
        Stage.app.queue.pendingCap = 0
        syncOnce(prefs)
        assertEquals(1, db.countPending())
        Stage.app.queue.pendingCap = ReadQueue.MAX_PENDING
        syncOnce(prefs)
        assertEquals(0, db.countPending())
        assertEquals(listOf("off-1"), Stage.app.queue.peekBatch(10).map { it.ingestId })
    }

    @Test
    fun catalogDeltaPagesAndKeepsCursorOnlyAfterLastPage() {
        val prefs = Stage.signedIn()
        online(true)
        val items = Stage.backend.state.items
        (1..250).forEach { n ->
            items["ITM-X%03d".format(n)] = Model.Item().apply {
                id = "ITM-X%03d".format(n); sku = "X-$n"; name = "Extra $n"; updatedAt = "2024-07-01T00:00:00Z"
            }
        }
        // The newest item (on page 2) comes without its SKU: that page fails.
        val last = items["ITM-X250"]!!.apply { sku = null; updatedAt = "2024-08-01T00:00:00Z" }
        val db = OfflineQueueDb(Stage.app)
        syncOnce(prefs)
        // Page 1 stored, page 2 failed: no cursor, so the next run asks again from the start.
        assertNull(prefs.lastCatalogSyncAt)
        assertTrue(db.findItemBySku("X-194") != null && db.findItemByBarcode("4807654000112") != null)
        assertNull(db.findItemBySku("X-195"))
        last.sku = "X-250"
        syncOnce(prefs)
        assertTrue(db.findItemBySku("X-195") != null && db.findItemBySku("X-250") != null)
        assertTrue(prefs.lastCatalogSyncAt != null)
    }

    @Test
    fun offlineDbLookupsAndUpserts() {
        val db = OfflineQueueDb(Stage.app)
        db.upsertItems(listOf(OfflineQueueDb.OfflineItem("I1", "SKU-A", "Uno", barcode = "ABC123"), OfflineQueueDb.OfflineItem("I2", "SKU-B")))
        assertEquals("I1", db.findItemByBarcode("abc123")!!.id)
        assertEquals("I2", db.findItemBySku("sku-b")!!.id)
        assertNull(db.findItemBySku(" "))
        assertNull(db.findItemByBarcode("ABC124"))
        // Same id → replaced whole (absent fields become null).
        db.upsertItems(listOf(OfflineQueueDb.OfflineItem("I1", "SKU-A2", "Uno bis", active = false)))
        assertNull(db.findItemBySku("SKU-A"))
        val i1 = db.findItemBySku("SKU-A2")!!
        assertTrue(i1.barcode == null && !i1.active && i1.name == "Uno bis")
        db.upsertTags(listOf(OfflineQueueDb.OfflineTag("T1", "E1", "I1"), OfflineQueueDb.OfflineTag("T1", "E2", "I2"), OfflineQueueDb.OfflineTag("T2", "E2")))
        assertEquals(2, tagCount())
        // Reads: a repeated ingest id is kept once; pending oldest first until marked synced.
        db.insertRead(OfflineQueueDb.OfflineRead("r2", "E2", createdAt = 2))
        db.insertRead(OfflineQueueDb.OfflineRead("r1", "E1", createdAt = 1))
        assertEquals(-1L, db.insertRead(OfflineQueueDb.OfflineRead("r1", "E9")))
        assertEquals(listOf("r1", "r2"), db.getPendingReads().map { it.ingestId })
        db.markSynced(listOf("r1"))
        assertEquals(listOf("r2"), db.getPendingReads().map { it.ingestId })
    }
}
