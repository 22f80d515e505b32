/*
 * Checks that the locator turns the target tag's RSSI into proximity bands. The first test goes
 * through the UI: a tag is staged on the UHF reader, captured, then searched for from the profile
 * menu, and the scan button label follows the target as its signal changes. The second test drives
 * GeigerLocator directly, feeding reads and advancing the main looper. It records every band
 * reported to the start callback, so the edges between bands and staleness can be checked exactly.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.view.View
import com.calralor.rfidbridge.GeigerLocator.Proximity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rscja.deviceapi.RFIDWithUHFUART
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(BridgeTestRunner::class)
class LocateTest {
    private val target = "E280117000000201A0000007"

    /** Lets the locator tick on the main thread's clock until the scan button shows [label]. */
    private fun waitForLabel(main: MainActivity, label: String) {
        // The deadline uses real time because the locator's ticks need both main-looper time and
        // real elapsed time to advance.
        val end = System.nanoTime() + 10_000_000_000
        while (Stage.text(main, R.id.txtScanLabel) != label) {
            check(System.nanoTime() < end) { "still '${Stage.text(main, R.id.txtScanLabel)}'" }
            // Each pass runs 200 ms of main-looper time and then sleeps 20 ms of real time.
            ShadowLooper.idleMainLooper(200, MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun locatingShowsTheTargetsProximityOnTheScanButton() {
        Stage.signedIn()
        RFIDWithUHFUART.putTag(target, -40.0)
        // The last selectReader diagnostic line is kept so the wait below can tell, by reference,
        // when a newer one has been logged after the activity starts.
        val before = Diag.snapshot().lastOrNull { "selectReader:" in it }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.waitUntil { Diag.snapshot().lastOrNull { "selectReader:" in it } !== before }
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        nav.selectedItemId = R.id.nav_capture
        // Once the target shows up in the capture log it is the last read, which the locate dialog
        // later prefills.
        Stage.waitUntil { target in Stage.text(main, R.id.txtLog) }
        nav.selectedItemId = R.id.nav_home
        // Profile menu → "Localizar etiqueta", prefilled with the last read → "Buscar".
        main.findViewById<View>(R.id.btnAvatar)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // A strength of -40 falls in the strongest band, as the direct test below also shows.
        waitForLabel(main, "\uD83C\uDFAF MUY CERCA")
        RFIDWithUHFUART.tagsInRange.clear()
        RFIDWithUHFUART.putTag(target, -52.0)
        waitForLabel(main, "\uD83C\uDFAF CERCA")
        RFIDWithUHFUART.tagsInRange.clear()
        // Only another tag is in range, so the target is absent and the label returns to
        // searching.
        RFIDWithUHFUART.putTag("E280117000000201A0000008", -35.0)
        waitForLabel(main, "\uD83C\uDFAF BUSCANDO")
    }

    @Test
    fun proximityBandsFollowTheTargetsRssi() {
        val seen = mutableListOf<Proximity>()
        val geiger = GeigerLocator()
        // The target is given with spaces and in lowercase; reads in uppercase still match, so the
        // locator trims and ignores case.
        geiger.start(" e280117000000201a0000007 ") { seen += it }
        fun band(rssi: Int?, epc: String = target): Proximity {
            geiger.onProximity(epc, rssi)
            // 850 ms of looper time gives the locator time to report a band for each read before
            // the last one is checked.
            ShadowLooper.idleMainLooper(850, MILLISECONDS)
            return seen.last()
        }
        // The band edges are -43 for VERY_NEAR and -59 for NEAR; -44 and -60 each fall one band
        // lower.
        assertEquals(Proximity.VERY_NEAR, band(-20))
        assertEquals(Proximity.VERY_NEAR, band(-43))
        assertEquals(Proximity.NEAR, band(-44))
        assertEquals(Proximity.NEAR, band(-59))
        assertEquals(Proximity.FAR, band(-60))
        assertEquals(Proximity.FAR, band(-95))
        // No RSSI is taken as near; the target matches in any case.
        assertEquals(Proximity.VERY_NEAR, band(null, target.lowercase()))
        // A read of another tag does not count; the target's last read goes stale (wall clock).
        Thread.sleep(1000)
        // Ages the target's last read in both real time and looper time, so that the next report
        // treats it as stale.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        assertEquals(Proximity.NONE, band(-35, "E280117000000201A0000008"))
        geiger.stop()
    }
}
