/*
 * Checks each reader adapter against the SDK classes' static tag lists: how it parses EPC, RSSI
 * and antenna strings, how it admits each tag once per inventory session while reporting every
 * sighting to proximityListener, and how its polling loops survive failing rounds and a restart.
 * Tags are planted on the SDK classes before inventory starts. The adapters deliver reads on their
 * own threads, so results gather in CopyOnWriteArrayLists and the tests poll with Stage.waitUntil.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.reader.ChainwayHfReaderAdapter
import com.calralor.rfidbridge.reader.ChainwayReaderAdapter
import com.calralor.rfidbridge.reader.DeviceApiSerialReaderAdapter
import com.calralor.rfidbridge.reader.ReaderAdapter
import com.calralor.rfidbridge.reader.SunmiReaderAdapter
import com.calralor.rfidbridge.reader.TagRead
import com.rscja.deviceapi.RFIDWithISO15693
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.deviceapi.entity.UhfTagInfo
import com.rscja.team.mtk.deviceapi.DeviceAPI
import com.sunmi.rfid.RFIDManager
import com.sunmi.rfid.entity.DataParameter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBuild

@RunWith(BridgeTestRunner::class)
class ReaderAdapterRulesTest {
    private val epc1 = "E280117000000201A0000001"
    private val epc2 = "E280117000000201A0000002"
    private val epc3 = "E280117000000201A0000003"

    /**
     * Runs block on a one-shot worker thread and waits for it, for calls the adapter refuses on
     * the main thread; get rethrows a failure of block wrapped in an ExecutionException.
     */
    private fun <T> offMain(block: () -> T): T {
        val worker = Executors.newSingleThreadExecutor()
        return try { worker.submit(block).get() } finally { worker.shutdown() }
    }

    /**
     * Two inventory sessions of [adapter] over the same tags: every sighting reaches the proximity
     * listener, each tag reaches onRead once per session. Returns (epc, rssi, antenna) per read.
     */
    private fun twoSessions(adapter: ReaderAdapter, tags: Int): List<Triple<String, Int?, Int?>> {
        val heard = CopyOnWriteArrayList<Pair<String, Int?>>()
        val reads = CopyOnWriteArrayList<TagRead>()
        adapter.proximityListener = { epc, rssi -> heard += epc to rssi }
        adapter.startInventory { reads += it }
        // Waiting for three sightings per tag shows that the listener keeps firing on repeat
        // sightings, while reads holds one entry per tag.
        Stage.waitUntil { heard.size >= 3 * tags }
        assertEquals(tags, reads.size)
        adapter.stopInventory()
        // A second session after stopInventory admits the same tags again, so the once-per-tag
        // memory is reset on each start.
        adapter.startInventory { reads += it }
        Stage.waitUntil { reads.size == 2 * tags }
        adapter.stopInventory()
        // The heard EPCs must equal the first session's EPCs, so the listener also receives the
        // trimmed, upper-case form.
        assertEquals(reads.take(tags).map { it.epc }.toSet(), heard.map { it.first }.toSet())
        // Sorting by EPC makes the result independent of the order in which the reader delivered
        // the tags.
        return reads.take(tags).map { Triple(it.epc, it.rssi, it.antenna) }.sortedBy { it.first }
    }

    @Test
    fun chainwayUhfParsesRssiAndAdmitsEachTagOncePerSession() {
        val adapter = ChainwayReaderAdapter()
        assertFalse(adapter.connect(Stage.app)) // refused on the UI thread
        assertTrue(offMain { adapter.connect(Stage.app) })
        // The padded lower-case EPC comes back trimmed and upper-cased, "-61.70" truncates to -61,
        // and antenna "2" becomes 2.
        RFIDWithUHFUART.tagsInRange += UhfTagInfo(" e280117000000201a0000001 ", "-61.70", "2")
        // A positive strength such as "65" is reported as -65.
        RFIDWithUHFUART.tagsInRange += UhfTagInfo(epc2, "65", "1")
        // An unparsable RSSI and a null antenna become nulls, and the read is still delivered.
        RFIDWithUHFUART.tagsInRange += UhfTagInfo(epc3, "n/a", null)
        assertEquals(
            listOf(Triple(epc1, -61, 2), Triple(epc2, -65, 1), Triple(epc3, null, null)),
            twoSessions(adapter, 3),
        )
        adapter.release()
    }

    @Test
    fun sunmiParsesRssiAndAdmitsEachTagOncePerSession() {
        ShadowBuild.setManufacturer("SUNMI")
        val adapter = SunmiReaderAdapter(Stage.app)
        assertTrue(adapter.connect(Stage.app))
        // "48.9" is negated and truncated to -48, and ant_id "3" gives antenna 3.
        RFIDManager.tagsInRange += DataParameter().put("tag_epc", " e280117000000201a0000001 ").put("tag_rssi", "48.9").put("ant_id", "3")
        // Without ant_id the antenna is null.
        RFIDManager.tagsInRange += DataParameter().put("tag_epc", epc2).put("tag_rssi", "-70")
        assertEquals(listOf(Triple(epc1, -48, 3), Triple(epc2, -70, null)), twoSessions(adapter, 2))
        // A passing command failure is retried, not taken for a module without UHF.
        RFIDManager.failNext = 1
        val again = CopyOnWriteArrayList<TagRead>()
        adapter.startInventory { again += it }
        // Both tags arrive in the new session despite the one failed command.
        Stage.waitUntil { again.size == 2 }
        adapter.stopInventory()
        adapter.release()
    }

    @Test
    fun pollLoopsOutliveFailingRoundsAndARestart() {
        ShadowBuild.setManufacturer("SUNMI")
        // Both SDK classes fail every polling round until these flags are cleared below.
        DeviceAPI.failRounds = true
        RFIDWithISO15693.failRounds = true
        val serial = DeviceApiSerialReaderAdapter()
        val hf = ChainwayHfReaderAdapter()
        // Connects off the main thread, as in the first test; && skips hf.connect if serial fails.
        assertTrue(offMain { serial.connect(Stage.app) && hf.connect(Stage.app) })
        val reads = CopyOnWriteArrayList<String>()
        listOf(serial, hf).forEach { it.startInventory { read -> reads += read.epc } }
        // Gives the failing loops time to enter their back-off before the restart.
        Thread.sleep(300)
        // A new start interrupts each failing loop in its back-off before its own loop runs.
        listOf(serial, hf).forEach { it.startInventory { read -> reads += read.epc } }
        DeviceAPI.failRounds = false
        RFIDWithISO15693.failRounds = false
        DeviceAPI.epcsInRange += epc1
        RFIDWithISO15693.uidsInRange += "E0040150A1B2C3D4"
        // The restarted loops each read their tag once the rounds succeed; the HF adapter reports
        // the ISO15693 UID in the epc field.
        Stage.waitUntil { reads.toSet() == setOf(epc1, "E0040150A1B2C3D4") }
        // No crash was recorded while the loops were failing.
        assertNull(CrashLog.read(Stage.app))
        serial.release()
        hf.release()
    }
}
