/*
 * Checks that BridgeApp's bridgeClient reaches the backend over TLS when serverUrl points there.
 * It also checks that a host outside the client's allow-list gets a failed result with code -1 and
 * that no request is made. Stage.prefs() resets serverUrl, which is why the second heartbeat goes
 * through on the same client.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.HeartbeatRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The app's BridgeClient (as BridgeApp builds it) reaches the stand-in over TLS; other hosts are refused unsent. */
@RunWith(BridgeTestRunner::class)
class StandInReachTest {

    @Test
    fun bridgeClientReachesHealthOverTls() {
        // Points serverUrl at the backend before pinging; the client reads the setting from prefs.
        Stage.prefs()
        val res = Stage.app.bridgeClient.ping()
        assertTrue(res.ok)
        assertEquals(200, res.code)
        assertTrue(res.body.contains("\"status\":\"ok\""))
    }

    @Test
    fun hostOutsideAllowListIsRefusedBeforeAnyRequest() {
        val prefs = Stage.signedIn()
        val client = Stage.app.bridgeClient
        // localhost reaches the same stand-in (its certificate names localhost too), so only the
        // allow-list stands between the request and the server.
        prefs.serverUrl = "https://localhost:${Stage.backend.port()}"
        val refused = client.sendHeartbeat(HeartbeatRequest(readerId = "RDR-001"))
        assertFalse(refused.ok)
        // Code -1 marks a result made without any HTTP exchange.
        assertEquals(-1, refused.code)
        assertEquals("host no permitido: localhost", refused.body)
        assertTrue(Stage.backend.state.heartbeats.isEmpty())
        Stage.prefs()
        assertTrue(client.sendHeartbeat(HeartbeatRequest(readerId = "RDR-001")).ok)
        // The heartbeat is counted on the enrolled device whose key signedIn stored.
        assertEquals(1, Stage.backend.state.devices["C72-enrolled01"]!!.heartbeats)
    }
}
