package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.reader.EpcFormat
import com.calralor.rfidbridge.reader.EpcFormat.Kind.CHIP_ID
import com.calralor.rfidbridge.reader.EpcFormat.Kind.PRODUCT_BARCODE
import com.calralor.rfidbridge.reader.EpcFormat.Kind.UNKNOWN
import com.calralor.rfidbridge.security.AtRestCipher
import com.google.gson.Gson
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers

/** The rules capture rests on: the read queue's cap and quarantine, session persistence, EPC classification. */
@RunWith(BridgeTestRunner::class)
class CaptureRulesTest {
    private fun read(id: String) = ReadItem(tagEpc = "E280117000000201A000000$id", location = "Bodega central", readerId = "RDR-001", ingestId = id)

    private val sessionsFile get() = File(Stage.app.filesDir, "inventory_sessions.json")

    @Test
    fun queueCapCountsOnlyPendingReadsAndQuarantinedReadsCanBeRetried() {
        val queue = Stage.app.queue
        queue.pendingCap = 2
        assertTrue(queue.add(read("1")) && queue.add(read("2")))
        assertFalse(queue.add(read("3")))
        assertEquals("Cola llena (2). Envía las lecturas pendientes antes de seguir.", queue.storageError)

        assertEquals(1, queue.quarantine("1", "invalid_epc"))
        assertEquals(listOf("2"), queue.peekBatch(10).map { it.ingestId })
        assertTrue(queue.add(read("3")))
        assertNull(queue.storageError)
        assertEquals(listOf(2, 1), listOf(queue.size, queue.rejectedSize))

        queue.retryRejected()
        assertEquals(listOf("1", "2", "3"), queue.peekBatch(10).map { it.ingestId })
        assertEquals(0, queue.rejectedSize)
    }

    @Test
    fun legacyQueueIsMigratedOnlyWhenItsReadsCanBeSealed() {
        File(Stage.app.filesDir, "pending_reads.json").writeText(Gson().toJson(listOf(read("1"), read("2"))))
        val keystore = Security.getProvider("AndroidKeyStore")
        Security.removeProvider("AndroidKeyStore")
        ReflectionHelpers.setStaticField(AtRestCipher::class.java, "cachedKey", null)
        try {
            val unsealed = ReadQueue(Stage.app)
            assertEquals("Cola anterior conservada: no pudo migrarse (IllegalStateException)", unsealed.migrationError)
            assertEquals(0, unsealed.size)
        } finally {
            Security.addProvider(keystore)
        }
        assertEquals(listOf("1", "2"), ReadQueue(Stage.app).peekBatch(10).map { it.ingestId })
    }

    @Test
    fun sessionsPersistSealedAndAnUnreadableFileIsKept() {
        val manager = InventorySessionManager(Stage.app)
        val session = manager.create("Conteo Pasillo A", "total", locationId = "Probadores")
        assertNull(manager.appendReads(session.id, listOf(read("1"), read("1"), read("2"))))
        manager.pause(session.id)
        val stored = sessionsFile.readText()
        assertTrue(stored.startsWith("RBENC1:"))
        assertFalse(stored.contains("Pasillo") || stored.contains("E28011"))

        val reloaded = InventorySessionManager(Stage.app).get(session.id)!!
        assertEquals(listOf("paused", "Probadores", 3, 2), listOf(reloaded.status, reloaded.locationId, reloaded.readCount, reloaded.uniqueCount))

        for ((content, error) in listOf(
            "RBENC1:AAAA" to "No se pudo descifrar el historial de conteo; el archivo se conservó",
            "no es json" to "Historial de conteo ilegible; el archivo se conservó",
        )) {
            sessionsFile.writeText(content)
            val damaged = InventorySessionManager(Stage.app)
            assertEquals(error, damaged.storageError)
            assertTrue(damaged.list().isEmpty())
            assertEquals(content, sessionsFile.readText())
            // The next change moves the unreadable file aside instead of writing over it.
            damaged.create("Conteo nuevo", "total")
            assertTrue(Stage.app.filesDir.listFiles()!!.any { it.name.startsWith("inventory_sessions.json.damaged-") && it.readText() == content })
            assertEquals(listOf("Conteo nuevo"), InventorySessionManager(Stage.app).list().map { it.name })
        }
    }

    @Test
    fun valuesAreClassifiedAsProductCodesOrChipIds() {
        val cases = listOf(
            Triple("7801234000018", null, PRODUCT_BARCODE), // EAN-13 with a valid check digit
            Triple("17801234000039", "CODE128", PRODUCT_BARCODE), // GTIN-14
            Triple("7801234000019", null, UNKNOWN), // wrong check digit, odd length
            Triple("e2:00:34:12", null, CHIP_ID),
            Triple("0xE280117000000201A0000001", null, CHIP_ID),
            Triple("E280117000000201A0000001", "EAN_13", UNKNOWN), // a 1D symbology is never a chip
            Triple("E28011700", null, UNKNOWN), // odd length
            Triple("E280117000000201A0000001E280117000", null, UNKNOWN), // longer than 32
            Triple("E2801G70", null, UNKNOWN), // not hex
        )
        for ((value, symbology, kind) in cases) assertEquals(value, kind, EpcFormat.classify(value, symbology))
        assertTrue(EpcFormat.looksLikeGtin(" 4006381333931 "))
        assertFalse(EpcFormat.looksLikeGtin("E2801170"))
    }
}
