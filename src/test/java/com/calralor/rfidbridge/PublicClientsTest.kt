/*
 * Exercises the network clients directly, with no activity involved, against the backend held by
 * Stage after Stage.signedIn() has seeded the preferences. Each client takes lambdas for the URL
 * and credentials and reads them at call time, so a revoked token or a changed apiKey takes effect
 * on the next call. Response bodies come back as raw JSON text: json parses them, and strings
 * flattens one array into a list of one field. Failures come back as result objects carrying an
 * "Error <status>" text or as null, never as exceptions.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.AuthClient
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.net.SearchClient
import com.calralor.rfidbridge.net.SyncClient
import com.calralor.rfidbridge.net.ZoneAuditClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Client calls no screen reaches, built with the providers the app uses, against the stand-in backend. */
@RunWith(BridgeTestRunner::class)
class PublicClientsTest {
    private fun json(body: String): JsonObject = JsonParser.parseString(body).asJsonObject
    /**
     * Reads array [list] and takes string [field] from each element, in array order; a missing key
     * makes the chained asJsonArray fail instead of yielding an empty list.
     */
    private fun JsonObject.strings(list: String, field: String) = this[list].asJsonArray.map { it.asJsonObject[field].asString }
    /**
     * Appends n in decimal, so epc(1) is 24 characters long; a two-digit n would give 25.
     */
    private fun epc(n: Int) = "E280117000000201A000000$n"

    @Test
    fun searchAndSyncClientsAnswerFromTheBackend() {
        val prefs = Stage.signedIn()
        val search = SearchClient({ prefs.serverUrl }, { prefs.sessionToken })
        val found = json(search.search("camisa").body)
        assertEquals(listOf("CAM-AZ-M"), found.strings("items", "sku"))
        assertEquals(listOf(epc(1), epc(2)), found.strings("tags", "epc"))
        assertEquals(listOf("ITM-002"), json(search.getItem("PAN-NG-32").body).strings("items", "id"))
        assertEquals("CHQ-VD-L", json(search.getTag(epc(5)).body)["item"].asJsonObject["sku"].asString)
        // An unknown tag gives a failed SearchResult whose error names the HTTP status; the call
        // does not throw.
        assertEquals(SearchClient.SearchResult(false, error = "Error 404"), search.getTag("E2801170000000000000FFFF"))

        val sync = SyncClient({ prefs.serverUrl }, { prefs.sessionToken })
        val items = json(sync.downloadItems(page = 2, pageSize = 4).body)
        // Page 2 of size 4 skips the first four active items and holds only ITM-005, while total
        // counts all 5 active ones.
        assertEquals(listOf("ITM-005") to 5, items.strings("items", "id") to items["total"].asInt) // ITM-006 is inactive
        assertEquals(Stage.backend.state.brands.values.map { it.name }, json(sync.downloadBrands().body).strings("brands", "name"))
        assertEquals(Stage.backend.state.sites.size, json(sync.downloadSites().body)["total"].asInt)
        assertEquals(Stage.backend.state.locations.values.map { it.name }, json(sync.downloadLocations().body).strings("locations", "name"))
        assertTrue(sync.uploadTelemetry("label_printed", mapOf("event_type" to "other", "labels" to 2)).ok)
        // single() also asserts that exactly one telemetry record was stored.
        val record = Stage.backend.state.telemetry.single()
        // The 2 sent as an Int is compared as 2.0, since the payload holds the number as a double
        // after the JSON round trip.
        assertEquals("label_printed" to 2.0, record.eventType to record.payload["labels"])

        // The lambdas still return the revoked token, so both clients report the 401 through their
        // own result types.
        Stage.backend.revokeToken(prefs.sessionToken)
        assertEquals(SearchClient.SearchResult(false, error = "Error 401"), search.search("camisa"))
        assertEquals(SyncClient.SyncResult(false, error = "Error 401"), sync.uploadTelemetry("x", emptyMap()))
    }

    @Test
    fun zoneAuditAndAuthClientsAnswerFromTheBackend() {
        val prefs = Stage.signedIn()
        val audits = ZoneAuditClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken })
        // Each label joins a place, the audit code and a found/expected count; both open audits
        // start at 0.
        assertEquals(listOf("Bodega central · AUD-BOD-01 · 0/3", "Tienda Centro · AUD-TDA-01 · 0/2"), audits.listOpen().map { it.label() })
        // Three reads with distinct ingestIds, sent through BridgeClient, are what applyReads then
        // matches against audit ZA-001.
        val reads = listOf(1, 2, 5).map { ReadItem(tagEpc = epc(it), location = prefs.location, readerId = prefs.readerId, ingestId = "z-$it") }
        assertTrue(BridgeClient({ prefs.serverUrl }, { prefs.apiKey }, { prefs.sessionToken }).sendBatch(reads).ok)
        val progress = audits.applyReads("ZA-001")!!
        // Found, matched and expected: all three reads are found, two of them expected, out of
        // three expected tags, which leaves one missing and one unexpected.
        assertEquals(listOf(3, 2, 3), listOf(progress.found, progress.matched, progress.expected))
        assertEquals(listOf("PAN-NG-32") to listOf("CHQ-VD-L"), progress.missing.map { it.label() } to progress.unexpected.map { it.label() })
        assertFalse(progress.complete)
        assertNull(audits.applyReads("ZA-003")) // closed audit: 409
        // An unknown apiKey makes listOpen return an empty list rather than throw.
        prefs.apiKey = "rbk_unknown"
        assertEquals(emptyList<Any>(), audits.listOpen())

        // AuthClient takes only the URL; the token is passed on each call.
        val auth = AuthClient { prefs.serverUrl }
        val token = prefs.sessionToken
        assertEquals("Ana Ortiz" to "operator", auth.me(token)!!.let { it.fullName to it.role })
        // Logout succeeds once; afterwards me returns null and a second logout returns false.
        assertTrue(auth.logout(token))
        assertNull(auth.me(token))
        assertFalse(auth.logout(token))
    }
}
