/*
 * Drives MainActivity to check which reader the app picks at start and after menu changes, as
 * shown on Home's hardware line, and how capture then uses it. Reader selection runs in the
 * background and logs each pick to Diag under "selectReader:", so picked wraps an action and waits
 * for a new entry before the screen is read. The SDK classes' present, failOpen and uhfUnsupported
 * flags and the Build manufacturer decide which adapter wins. rfMode switches between UHF and HF
 * through the profile menu.
 */
package com.calralor.rfidbridge

import android.view.View
import android.widget.EditText
import com.calralor.rfidbridge.Stage.nav
import com.rscja.deviceapi.RFIDWithISO15693
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.team.mtk.deviceapi.DeviceAPI
import com.sunmi.rfid.RFIDManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(BridgeTestRunner::class)
class ReaderSelectionTest {
    private val epc1 = "E280117000000201A0000001"
    private val epc2 = "E280117000000201A0000002"

    /** Runs [action] and waits until the app has applied a new reader pick. */
    private fun <T> picked(action: () -> T): T {
        // Keeps the latest pick entry from before the action; the identity check (!==) catches a
        // new entry even when its text equals the old one.
        val before = Diag.snapshot().lastOrNull { "selectReader:" in it }
        val result = action()
        Stage.waitUntil { Diag.snapshot().lastOrNull { "selectReader:" in it } !== before }
        return result
    }

    /**
     * Building the activity triggers the first reader pick, so start also waits for that pick.
     */
    private fun start() = picked { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun hardware(main: MainActivity) = Stage.text(main, R.id.txtHardwareSub)

    /** Profile menu (Home's avatar) → item [which]. */
    private fun menu(main: MainActivity, which: Int) {
        main.findViewById<View>(R.id.btnAvatar)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        ShadowLooper.idleMainLooper()
    }

    /** "Modo de lectura RFID": 0 = UHF, 1 = HF; returns what Home then says of the reader. */
    private fun rfMode(main: MainActivity, which: Int): String {
        // Item 4 of the profile menu opens the mode dialog; choosing an entry there triggers the
        // reselect that picked waits for.
        picked { menu(main, 4); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which) }
        return hardware(main)
    }

    @Test
    fun scanModeToggleAndRfModeDialogReselectTheReader() {
        Stage.signedIn()
        // An HF tag is planted beforehand so capture reads it once HF mode is on.
        RFIDWithISO15693.uidsInRange.add("E0040150A1B2C3D4")
        val main = start()
        assertEquals("Chainway UHF • UHF 30dBm ✓", hardware(main))
        // Menu item 1 toggles the scan mode: the first toggle gives trigger scanning, shown as
        // SESIÓN on capture, and the second brings back LEYENDO.
        menu(main, 1)
        assertTrue(ShadowToast.showedToast("Escaneo por gatillo"))
        nav(main, R.id.nav_capture)
        assertEquals("SESIÓN", Stage.text(main, R.id.txtScanLabel))
        nav(main, R.id.nav_home)
        menu(main, 1)
        nav(main, R.id.nav_capture)
        assertEquals("LEYENDO", Stage.text(main, R.id.txtScanLabel))
        nav(main, R.id.nav_home)
        assertEquals("Chainway HF (ISO15693) • HF SDK ✓", rfMode(main, 1))
        // The chosen mode persists in prefs as "hf".
        assertEquals("hf", Stage.app.prefs.rfMode)
        nav(main, R.id.nav_capture)
        Stage.waitUntil { "E0040150A1B2C3D4" in Stage.text(main, R.id.txtLog) }
    }

    @Test
    fun readerPickedAtStartFeedsCaptureAndFailsOverToManual() {
        ShadowBuild.setManufacturer("SUNMI")
        // With the serial and UART SDKs absent and the maker set to SUNMI, only the SUNMI adapter
        // can connect.
        DeviceAPI.present = false
        RFIDWithUHFUART.present = false
        RFIDManager.putTag(epc1, -52)
        Stage.signedIn()
        val main = start()
        assertEquals("SUNMI UHF • UHF SDK ✓", hardware(main))
        nav(main, R.id.nav_capture)
        // The log line shows the EPC, two spaces, then the RSSI in dBm.
        Stage.waitUntil { "$epc1  -52 dBm" in Stage.text(main, R.id.txtLog) }
        assertEquals("1", Stage.text(main, R.id.txtTagCount))
        // The active reader fails: the scan stops, the error shows and the reader is picked again.
        main.findViewById<View>(R.id.btnScan)!!.performClick()
        RFIDManager.uhfUnsupported = true
        picked { main.findViewById<View>(R.id.btnScan)!!.performClick() }
        assertTrue(ShadowToast.showedToast("This device doesn't support UHF"))
        // After the failure the manual wedge entry is picked, and capture falls back to the
        // session label and typed EPCs.
        assertEquals("Manual / Wedge • wedge nativo (sin SDK) ✓", hardware(main))
        assertEquals("SESIÓN", Stage.text(main, R.id.txtScanLabel))
        main.findViewById<EditText>(R.id.inputEpc)!!.setText(epc2)
        main.findViewById<View>(R.id.btnAdd)!!.performClick()
        Stage.waitUntil { epc2 in Stage.text(main, R.id.txtLog) }
    }

    @Test
    fun probeOrderAndFallbackFollowRfModeAndMaker() {
        Stage.signedIn()
        val main = start()
        // With no maker override, the first pick is the UHF UART reader at 30 dBm.
        assertEquals("Chainway UHF • UHF 30dBm ✓", hardware(main))
        ShadowBuild.setManufacturer("SUNMI")
        // For this maker the probe order is DeviceAPI serial, then UHF UART, then SUNMI; each step
        // below removes the previous winner.
        assertEquals("DeviceAPI serial UHF • UHF SDK ✓", rfMode(main, 0))
        DeviceAPI.present = false
        assertEquals("Chainway UHF • UHF 30dBm ✓", rfMode(main, 0))
        RFIDWithUHFUART.failOpen = true
        assertEquals("SUNMI UHF • UHF SDK ✓", rfMode(main, 0))
        ShadowBuild.setManufacturer("Chainway")
        // With another maker and UART still failing to open, SUNMI is not tried and manual is
        // left.
        assertEquals("Manual / Wedge • wedge nativo (sin SDK) ✓", rfMode(main, 0))
        // HF mode tries the HF module alone, even with a working UHF module.
        RFIDWithUHFUART.failOpen = false
        assertEquals("Chainway HF (ISO15693) • HF SDK ✓", rfMode(main, 1))
        RFIDWithISO15693.present = false
        assertEquals("Manual / Wedge • wedge nativo (sin SDK) ✓", rfMode(main, 1))
    }
}
