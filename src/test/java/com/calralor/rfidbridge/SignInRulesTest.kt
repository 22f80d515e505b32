/*
 * Checks the rules sign-in depends on, without any screen. AppPrefs stores secrets differently
 * depending on whether the AndroidKeyStore provider exists and on the build fingerprint.
 * HostAllowlist decides which URLs are admitted in release and debug, and PortalClient.enroll
 * turns the backend's 403 and 401 answers into results. The keystore provider is removed for one
 * block and restored in finally, because java.security providers are process-wide and later tests
 * would otherwise run without it.
 */
package com.calralor.rfidbridge

import android.content.Context
import com.calralor.rfidbridge.net.HostAllowlist
import com.calralor.rfidbridge.net.PortalClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBuild
import java.security.Security

/** Rules sign-in rests on: credential store modes, host allow-list, enroll's 403 readings. */
@RunWith(BridgeTestRunner::class)
class SignInRulesTest {

    @Test
    fun credentialStoreModesKeepSecretsOffPlainDisk() {
        val app = Stage.app
        val plain = app.getSharedPreferences("rfid_bridge", Context.MODE_PRIVATE)
        // Seeds secrets into the plain preferences file to see whether AppPrefs moves them off it.
        fun seedPlain() = plain.edit().putString("api_key", "rbk_viejo").putString("session_token", "tok")
            .putString("location", "Probadores").commit()
        seedPlain()
        val keystore = Security.getProvider("AndroidKeyStore")
        // Without the provider the encrypted store cannot be built, so AppPrefs chooses its store
        // by fingerprint.
        Security.removeProvider("AndroidKeyStore")
        try {
            ShadowBuild.setFingerprint("acme/c72/handheld:13/user")
            val memory = AppPrefs(app)
            // A non-test fingerprint gives an in-memory store, flagged as volatile and not as
            // failed.
            assertTrue(memory.secureStoreVolatile)
            assertFalse(memory.secureStoreFailed)
            // The old key is not carried over, while location, a plain setting, survives.
            assertEquals("", memory.apiKey)
            assertEquals("Probadores", memory.location)
            assertFalse(plain.contains("api_key") || plain.contains("session_token"))
            memory.sessionToken = "en-memoria"
            assertTrue(memory.isLoggedIn)
            // A new AppPrefs does not see the token, so it lived only in the first instance's
            // memory.
            assertFalse(AppPrefs(app).isLoggedIn)
            assertFalse(plain.contains("session_token"))

            // The "robolectric" fingerprint selects the test mode, which keeps values across
            // instances.
            ShadowBuild.setFingerprint("robolectric")
            val test = AppPrefs(app)
            assertFalse(test.secureStoreVolatile)
            test.sessionToken = "persistente"
            assertEquals("persistente", AppPrefs(app).sessionToken)
        } finally {
            Security.addProvider(keystore)
        }
        // credentialStoreMode(keystore present, fingerprint) gives encrypted whenever the keystore
        // exists, test for the test fingerprint and closed otherwise.
        assertEquals("encrypted", AppPrefs.credentialStoreMode(true, "acme/c72"))
        assertEquals("test", AppPrefs.credentialStoreMode(false, "robolectric"))
        assertEquals("closed", AppPrefs.credentialStoreMode(false, "acme/c72"))
    }

    @Test
    fun hostAllowListRules() {
        val baked = "https://rfid-backend.example"
        fun allowed(url: String, debug: Boolean = false) = HostAllowlist.isAllowed(url, baked, debug)
        // The host comparison ignores case, and any port and path are accepted on the baked host.
        assertTrue(allowed("https://RFID-backend.example:8443/api"))
        assertTrue(HostAllowlist.isAllowed("https://rfid-backend.example:8443/health".toHttpUrl()))
        // A host that only begins with the allowed name is refused.
        assertFalse(HostAllowlist.isAllowed("https://rfid-backend.example.evil.test/".toHttpUrl()))
        // Plain http and embedded credentials are refused even for the allowed host.
        assertFalse(allowed("http://rfid-backend.example"))
        assertFalse(allowed("https://user:pw@rfid-backend.example"))
        assertFalse(allowed("https://otro.example"))
        // Debug widens the allowed hosts but not the allowed schemes.
        assertFalse(allowed("ftp://rfid-backend.example", debug = true))
        assertTrue(allowed("https://otro.example", debug = true))
        // Debug admits http for loopback and the private ranges 10/8, 192.168/16 and 172.16 to
        // 172.31.
        for (lab in listOf("localhost", "[::1]", "10.1.2.3", "127.0.0.1", "192.168.0.9", "172.16.0.1", "172.31.9.9"))
            assertTrue(lab, allowed("http://$lab:8080", debug = true))
        // Addresses just past 172.31, public addresses, malformed octets and other names are still
        // refused over http.
        for (outside in listOf("172.32.0.1", "8.8.8.8", "10.0.0.x", "10.0.0.256", "otro.example"))
            assertFalse(outside, allowed("http://$outside", debug = true))
        // Without debug, even localhost over http is refused.
        assertFalse(allowed("http://localhost"))
    }

    @Test
    fun enrollReadsEach403() {
        // Each portal call has the backend issue a fresh token for the given user.
        fun portal(user: String) = PortalClient({ Stage.backend.baseUrl() }, { Stage.backend.issueToken(user) })
        val blocked = portal("ana").enroll("HH-blocked01", "HH", "2.9.0")
        // A blocked device reports blocked with an empty error text.
        assertTrue(blocked.blocked)
        assertEquals("", blocked.error)
        val mustChange = portal("luis").enroll("HH-nuevo01", "HH", "2.9.0")
        assertFalse(mustChange.blocked)
        // The must-change-password 403 yields a message instead and creates no device.
        assertEquals("Debes cambiar tu contraseña antes de enrolar", mustChange.error)
        assertNull(Stage.backend.state.devices["HH-nuevo01"])
        val unknownToken = PortalClient({ Stage.backend.baseUrl() }, { "caducado" }).enroll("HH-nuevo01", "HH", "2.9.0")
        // An unknown token puts the 401 into the error text.
        assertEquals("Error 401 al enrolar", unknownToken.error)
        val created = portal("ana").enroll("HH-nuevo01", "HH", "2.9.0").response!!
        assertTrue(created.created && created.apiKey!!.startsWith("rbk_"))
        // Enrolling the same device again returns a response without a key, so the key is not
        // handed out twice.
        assertNull(portal("ana").enroll("HH-nuevo01", "HH", "2.9.0").response!!.apiKey)
    }
}
