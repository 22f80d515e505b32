/*
 * Drives LoginActivity and MainActivity under Robolectric against Stage.backend, checking what
 * each sign-in path leaves in AppPrefs and in the backend's state. Each test takes its settings
 * from Stage.prefs() or Stage.signedIn() before it builds an activity, so the server URL already
 * points at the backend. Server replies arrive off the main thread, so tests wait for them with
 * Stage.waitUntil, which also drains the main looper. Dialogs are read through ShadowAlertDialog's
 * latest dialog, and openedMain waits for the activity to finish before it takes the next started
 * intent.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.calralor.rfidbridge.Stage.click
import com.calralor.rfidbridge.Stage.edits
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Login, forced password change, enrollment, key recovery, session check, logout. */
@RunWith(BridgeTestRunner::class)
class SignInTest {

    /**
     * setup() runs create, start and resume, so the views exist and any dialog the activity shows
     * on start is already up when this returns.
     */
    private fun launch(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * click() idles the main looper, so local validation results are visible on return but server
     * replies are not.
     */
    private fun LoginActivity.signIn(user: String, pass: String) {
        findViewById<EditText>(R.id.inputUser)!!.setText(user)
        findViewById<EditText>(R.id.inputPassword)!!.setText(pass)
        findViewById<View>(R.id.btnLogin)!!.click()
    }

    /**
     * Returns null while the error view is hidden, so waiting for a non-null error waits for the
     * view to be shown, not just for its text to change.
     */
    private fun LoginActivity.error(): String? =
        findViewById<View>(R.id.txtError)!!.takeIf { it.isShown }?.let { Stage.text(this, R.id.txtError) }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The fields come back in layout order, which is what lets the destructuring in the password
     * test tell current, new and repeat apart.
     */
    private fun Dialog.fields() = edits(window!!.decorView)

    private fun AlertDialog.press(which: Int) = getButton(which).click()

    /**
     * nextStarted pops the queue of started intents, so a second call sees the next one, and the
     * !! fails the test if nothing was started.
     */
    private fun LoginActivity.openedMain(): Boolean {
        Stage.waitUntil { isFinishing }
        return Stage.nextStarted(this).component!!.className == MainActivity::class.java.name
    }

    /**
     * Binds an ephemeral port and closes the socket on return, leaving a port number with nothing
     * listening, so connections to it are refused.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun loginStoresSessionEnrollsAndOpensMain() {
        val prefs = Stage.prefs()
        val login = launch()
        // Empty fields fail before any request is made, so the message can be read without
        // waiting.
        login.signIn("", "")
        assertEquals("Usuario y contraseña requeridos", login.error())
        login.signIn("ana", "mala")
        Stage.waitUntil { login.error() != null }
        assertEquals("Credenciales inválidas (401)", login.error())
        assertFalse(prefs.isLoggedIn)
        // The spaces around the user name are trimmed before sign-in, as device.enrolledBy being
        // "ana" below shows.
        login.signIn(" ana ", "ana-clave-2024")
        assertTrue(login.openedMain())
        // Looks up the device by the id the app kept, so this also checks that the backend
        // enrolled the device under that id.
        val device = Stage.backend.state.devices[prefs.deviceId]!!
        assertEquals("Ana Ortiz", prefs.operatorProfile)
        assertEquals("OP-001", prefs.operatorId)
        assertEquals(device.apiKey, prefs.apiKey)
        assertEquals(device.readerId, prefs.readerId)
        assertEquals("Tienda Centro", prefs.location)
        assertEquals("ana", device.enrolledBy)
        assertTrue(Stage.backend.state.sessions[prefs.sessionToken]!!.username == "ana")
    }

    @Test
    fun forcedPasswordChangeThenEnrolls() {
        val prefs = Stage.prefs()
        val login = launch()
        login.signIn("luis", "temporal-1")
        Stage.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Destructuring needs at least three fields; the first one is prefilled with the password
        // typed at sign-in.
        val (current, newPassword, repeatPassword) = dialog().fields()
        assertEquals("temporal-1", current.text.toString())
        newPassword.setText("nueva-clave-9"); repeatPassword.setText("otra-clave-9")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Mínimo 8 caracteres y ambas contraseñas deben coincidir", newPassword.error)
        repeatPassword.setText("nueva-clave-9")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(login.openedMain())
        assertFalse(prefs.operatorMustChangePassword)
        assertEquals("nueva-clave-9", Stage.backend.state.operators["luis"]!!.password)
        assertEquals(Stage.backend.state.devices[prefs.deviceId]!!.apiKey, prefs.apiKey)
    }

    @Test
    fun relaunchReopensPasswordChangeAndCancelClearsSession() {
        val prefs = Stage.prefs().apply {
            sessionToken = Stage.backend.issueToken("luis")
            operatorMustChangePassword = true
        }
        val login = launch()
        assertEquals("Cambio de contraseña requerido", shadowOf(dialog()).title)
        // After a relaunch the typed password is no longer known, so the current-password field
        // starts empty.
        assertEquals("", dialog().fields()[0].text.toString())
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs.isLoggedIn)
        assertFalse(prefs.operatorMustChangePassword)
        assertFalse(login.isFinishing)
    }

    @Test
    fun blockedDeviceLosesSession() {
        // The backend answers this device id with a block, after which neither a session nor an
        // API key may remain and no activity is started.
        val prefs = Stage.prefs().apply { deviceId = "HH-blocked01" }
        val login = launch()
        login.signIn("ana", "ana-clave-2024")
        Stage.waitUntil { login.error() != null }
        assertEquals("Este equipo fue bloqueado por el administrador", login.error())
        assertFalse(prefs.isLoggedIn)
        assertEquals("", prefs.apiKey)
        assertNull(Stage.nextStarted(login))
    }

    @Test
    fun enrolledWithoutKeyRecoversRotatedKeyFromLogin() {
        val prefs = Stage.prefs()
        // Registers the app's device id with the backend beforehand, so sign-in finds it enrolled
        // with no local key and opens the recovery dialog.
        val device = Stage.backend.addDevice(prefs.deviceId, false, true)
        val login = launch()
        login.signIn("ana", "ana-clave-2024")
        Stage.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(login.error()!!.startsWith("Este equipo ya está enrolado y no hay API key local."))
        assertEquals("Recuperar clave del equipo", shadowOf(dialog()).title)
        val input = dialog().fields().single()
        // An empty key is rejected in the dialog without a request.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Clave requerida", input.error)
        input.setText("rbk_equivocada")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Waiting for an error other than the local one shows that the server's answer came back.
        Stage.waitUntil { input.error != null && input.error != "Clave requerida" }
        assertEquals("Clave o sesión no válidas para este equipo (HTTP 403)", input.error)
        assertTrue(dialog().isShowing)
        assertEquals("", prefs.apiKey)
        val rotated = Stage.backend.rotateKey(device.deviceId)
        // The spaces around the key are trimmed before it is sent and stored, since prefs.apiKey
        // must equal rotated exactly.
        input.setText(" $rotated ")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(login.openedMain())
        assertEquals(rotated, prefs.apiKey)
        assertEquals(device.readerId, prefs.readerId)
    }

    @Test
    fun enrollmentWithoutNetworkGoesOnOnlyWhenConfigured() {
        val prefs = Stage.prefs()
        val login = launch()
        prefs.sessionToken = "t"
        prefs.serverUrl = "https://rfid-backend.example:${closedPort()}"
        // With no stored key, the failed enrollment shows an error and the app stays on the login
        // screen.
        login.enrollDeviceIfNeeded()
        Stage.waitUntil { login.error() != null }
        assertNull(Stage.nextStarted(login))
        // With a key and a reader id already stored, the same call goes on to MainActivity even
        // though the server cannot be reached.
        prefs.apiKey = "rbk_enrolled01_5c1f0e9a7b3d4c21"; prefs.readerId = "RDR-001"
        login.enrollDeviceIfNeeded()
        assertTrue(login.openedMain())
    }

    @Test
    fun revokedSessionOnMainStartReturnsToLogin() {
        val prefs = Stage.signedIn()
        val token = prefs.sessionToken
        Stage.backend.revokeToken(token)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, Stage.nextStarted(main).component!!.className)
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun sessionCheckKeepsSessionWhenServerUnreachable() {
        val prefs = Stage.signedIn().apply { serverUrl = "https://rfid-backend.example:${closedPort()}" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives the background session check time to fail against the closed port; waitUntil {
        // true } then only drains the main looper once.
        Thread.sleep(1500)
        Stage.waitUntil { true }
        assertFalse(main.isFinishing)
        assertTrue(prefs.isLoggedIn)
    }

    @Test
    fun logoutFromProfileMenuStopsServiceAndReturnsToLogin() {
        val prefs = Stage.signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnAvatar)!!.click()
        // clickOnItem(7) picks the eighth entry of the profile menu, which the assertions below
        // show to be logout.
        shadowOf(dialog()).clickOnItem(7)
        assertEquals(BridgeService::class.java.name, shadowOf(Stage.app).nextStoppedService.component!!.className)
        assertFalse(prefs.isLoggedIn)
        // Logout clears the session but keeps the device's API key.
        assertEquals("rbk_enrolled01_5c1f0e9a7b3d4c21", prefs.apiKey)
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, Stage.nextStarted(main).component!!.className)
    }
}
