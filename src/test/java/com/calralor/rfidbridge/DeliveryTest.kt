/*
 * Exercises read delivery end to end. MainActivity captures typed EPCs into the shared queue, and
 * a manual send flushes them to the test backend. The BridgeService built from the intent
 * MainActivity recorded then drives the coordinator, which posts a foreground notification and
 * heartbeats. The other tests queue reads directly and call flushNow. They check which reads the
 * backend accepts, which are quarantined with their error text, how a rejected batch shrinks to
 * isolate a bad read, and the pure backoff arithmetic in nextSendWait.
 */
package com.calralor.rfidbridge

import android.app.Notification
import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import android.os.BatteryManager
import android.view.View
import android.widget.EditText
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.net.ReadItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Delivery: BridgeService as MainActivity starts it, and BridgeCoordinator's batch rules. */
@RunWith(BridgeTestRunner::class)
class DeliveryTest {
    private val epcPrefix = "E280117000000201A000000"
    /**
     * These are getters, not stored values, so every access reads the current Stage.app rather
     * than one captured when the test instance was built.
     */
    private val coordinator get() = Stage.app.coordinator
    private val queue get() = Stage.app.queue

    /**
     * Stops the coordinator after each test so that a delivery loop started by one test cannot
     * send reads or heartbeats into the next.
     */
    @After
    fun stopDelivery() {
        coordinator.stop()
    }

    private fun read(epc: String, id: String) = ReadItem(tagEpc = epc, location = "Bodega central", readerId = "RDR-001", ingestId = id)

    /**
     * Triggers one send cycle, then polls until the given condition holds; the condition, not the
     * call, decides when the send has finished.
     */
    private fun flush(until: () -> Boolean) { coordinator.flushNow(); Stage.waitUntil(done = until) }

    /**
     * Kotlin's toString on a null CharSequence gives the text "null", so a missing notification or
     * title fails the comparison instead of throwing.
     */
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Reads the delivery database file directly and read-only, returning the stored error of every
     * quarantined read in seq order, so that the test can compare the order in which reads were
     * rejected.
     */
    private fun errors(): List<String> =
        SQLiteDatabase.openDatabase(Stage.app.getDatabasePath("bridge_delivery.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT error FROM reads WHERE error IS NOT NULL ORDER BY seq", null).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }
        }

    @Test
    fun serviceFromMainDeliversReadsNotifiesAndSendsHeartbeats() {
        val prefs = Stage.signedIn()
        // This capacity is expected back as batteryLevel in the heartbeat asserted below.
        shadowOf(Stage.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_capture
        Stage.waitUntil { Stage.text(main, R.id.txtHardwareSub).isNotEmpty() }
        val input = main.findViewById<EditText>(R.id.inputEpc)!!
        input.setText("${epcPrefix}1\n")
        // The trailing newline submits the field. The wait needs both the queue count and the
        // screen's pending text, because the UI updates after the queue does.
        Stage.waitUntil { queue.size == 1 && Stage.text(main, R.id.txtSyncState) == "1 lecturas pendientes de sync" }

        // "Enviar" delivers at once.
        main.findViewById<View>(R.id.btnSend)!!.click()
        Stage.waitUntil { queue.size == 0 && Stage.text(main, R.id.txtSyncState) == "Cola al día" }
        assertEquals(listOf("${epcPrefix}1"), Stage.backend.reads().map { it.tagEpc })
        assertEquals("0 pdtes · 1 enviadas", Stage.text(main, R.id.txtSyncCounters))

        // The service Android starts from MainActivity's intent runs the coordinator.
        val intent = shadowOf(Stage.app).nextStartedService
        assertEquals(BridgeService::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1)
        val manager = Stage.app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Entrega de lecturas", manager.getNotificationChannel("bridge_delivery").name)
        assertEquals("Iniciando entrega…", title(shadowOf(controller.get()).lastForegroundNotification))
        Stage.waitUntil { Stage.backend.state.heartbeats.isNotEmpty() }
        val beat = Stage.backend.state.heartbeats.single()
        assertEquals(listOf<Any?>(77, "RDR-001", prefs.deviceId), listOf(beat.batteryLevel, beat.readerId, beat.body["device_id"]))
        assertTrue(beat.uptimeSeconds!! >= 0)

        input.setText("${epcPrefix}2\n")
        Stage.waitUntil { Stage.backend.reads().size == 2 && queue.size == 0 }
        // Moves the main-thread clock 6 seconds ahead so the notification text is refreshed; the
        // title must then count both reads as sent and none as pending.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals("Pendientes: 0 · Enviadas: 2", title(shadowOf(manager).getNotification(1001)))
        controller.destroy()
    }

    @Test
    fun onlyAcceptedReadsAreAckedAndNonRetryableRejectionsQuarantined() {
        Stage.signedIn()
        listOf(read("${epcPrefix}1", "a"), read("NOT-AN-EPC", "b"), read("7801234000018", "c")).forEach { queue.add(it) }
        // While intake is paused, a flush sends nothing: all three reads stay pending and none is
        // quarantined, so a failed send is not treated as a rejection.
        Stage.backend.intakePaused = true
        flush { coordinator.currentStatus().lastMessage.startsWith("Enviadas 0") }
        assertEquals(listOf(3, 0), listOf(queue.size, queue.rejectedSize))
        assertTrue(Stage.backend.reads().isEmpty())

        Stage.backend.intakePaused = false
        flush { queue.size == 0 }
        assertEquals(listOf("${epcPrefix}1"), Stage.backend.reads().map { it.tagEpc })
        assertEquals(listOf("invalid_epc", "gtin_not_epc"), errors())
        assertEquals("Enviadas 1; pendientes 0; revisar 2", coordinator.currentStatus().lastMessage)
        // Moves both quarantined reads back to the pending queue, giving size 2 and rejected 0.
        queue.retryRejected()
        assertEquals(listOf(2, 0), listOf(queue.size, queue.rejectedSize))
    }

    @Test
    fun rejectedBatchesHalveDownToOneQuarantinedRead() {
        Stage.signedIn()
        // With at most 2 reads per request, the 5 reads need several batches, and all must still
        // arrive.
        Stage.backend.maxBatchReads = 2
        (1..5).forEach { queue.add(read("${epcPrefix}$it", "ok$it")) }
        flush { queue.size == 0 }
        assertEquals(5, Stage.backend.reads().size)

        // A read an older app version left without its reader: the whole batch gets 422.
        val legacy = Gson().fromJson("""{"tag_epc":"${epcPrefix}6","location":"Bodega central","ingest_id":"bad"}""", ReadItem::class.java)
        listOf(read("${epcPrefix}7", "ok7"), legacy, read("${epcPrefix}8", "ok8"), read("${epcPrefix}9", "ok9")).forEach { queue.add(it) }
        flush { queue.size == 0 }
        // 5 earlier reads plus ok7, ok8 and ok9 make 8; only the legacy read is held back.
        assertEquals(8, Stage.backend.reads().size)
        // A 100-byte limit makes even a single read too large, so the backend answers 413 and that
        // read is quarantined instead of being retried forever.
        Stage.backend.maxBatchBytes = 100
        queue.add(read("${epcPrefix}5", "big"))
        flush { queue.size == 0 }
        // Ordered by seq, the legacy read's 422 comes before the later "big" read's 413.
        val (invalid, tooLarge) = errors()
        assertTrue(invalid, invalid.startsWith("HTTP 422: ") && invalid.contains("validation_error"))
        assertTrue(tooLarge, tooLarge.startsWith("HTTP 413: "))
        assertEquals(8, Stage.backend.reads().size)
    }

    @Test
    fun backoffDoublesUpToTheCapAndResetsOnSuccess() {
        var backoff = 0L
        // Each result's first element is fed back as the next backoff. Starting from 0, failures
        // give 3000, 6000, 12000, 24000, 48000, and then the 60000 cap twice.
        val waits = (1..7).map { BridgeCoordinator.nextSendWait(true, false, backoff).also { backoff = it.first }.second }
        assertEquals(listOf(3_000L, 6_000L, 12_000L, 24_000L, 48_000L, 60_000L, 60_000L), waits)
        // A false first argument resets the backoff to 3000 and waits 3000, whatever the previous
        // backoff was.
        assertEquals(3_000L to 3_000L, BridgeCoordinator.nextSendWait(false, false, backoff))
        // With the second argument true, the reset backoff stays 3000 but the wait becomes 30000.
        assertEquals(3_000L to 30_000L, BridgeCoordinator.nextSendWait(false, true, backoff))
    }
}
