/*
 * Exercises the accessibility-based reader, in which UhfDemoA11yService reads EPCs from another
 * app's window and UhfDemoA11yHub filters them and hands them to the current sink. The first test
 * wires this up end to end. With no SDK reader present and the service enabled in settings,
 * MainActivity selects this reader and the test binds the service through its binder client.
 * Capture then starts the reader by broadcasting a trigger to DEMO_PKG and reading the nodes
 * shown, and leaving Capture sends the release and drops the sink. The second test checks the hub
 * alone: EPC plausibility, per-session de-duplication and the scrape-health counters.
 */
package com.calralor.rfidbridge

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.calralor.rfidbridge.reader.UhfDemoA11yHub
import com.calralor.rfidbridge.reader.UhfDemoA11yReaderAdapter.Companion.DEMO_PKG
import com.calralor.rfidbridge.reader.UhfDemoA11yService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.team.mtk.deviceapi.DeviceAPI
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(BridgeTestRunner::class)
class UhfDemoA11yTest {
    private val epc1 = "E280117000000201A0000001"
    private val epc2 = "E280117000000201A0000002"

    @Before
    fun reset() {
        // UhfDemoA11yHub is a shared object, so without this a bound service or sink from an
        // earlier test would carry into the next one.
        UhfDemoA11yHub.onServiceDisconnected()
        UhfDemoA11yHub.clearSink()
    }

    /** The demo's window as the accessibility service sees it: a root with one text node per line. */
    private fun showDemo(service: UhfDemoA11yService, vararg lines: String) {
        // Every node carries DEMO_PKG, so the service reads these as the demo's own screen.
        val root = AccessibilityNodeInfo.obtain().apply { packageName = DEMO_PKG }
        lines.forEach { shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { packageName = DEMO_PKG; text = it }) }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setRoot(root)
        // Replaces the windows the service reports; a later call with an empty list makes the demo
        // disappear.
        shadowOf(service).setWindows(listOf(window))
    }

    private fun demoEvent(client: IAccessibilityServiceClient) {
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = DEMO_PKG }
        // Sends the event through the binder client as the system would, then drains the looper so
        // the reading it posts has run.
        client.onAccessibilityEvent(event, true)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun boundServiceFeedsTheAccessibilityReaderIntoCapture() {
        // The demo is installed and our accessibility service enabled; no SDK reader answers.
        shadowOf(Stage.app.packageManager).installPackage(
            PackageInfo().apply { packageName = DEMO_PKG; applicationInfo = ApplicationInfo().apply { packageName = DEMO_PKG } },
        )
        // Installs DEMO_PKG and enables accessibility along with this service in secure settings,
        // which is what the app checks before choosing this reader.
        shadowOf(Stage.app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        Settings.Secure.putString(
            Stage.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.calralor.rfidbridge/.reader.UhfDemoA11yService",
        )
        // With both SDK reader classes reporting absent, reader selection falls through to the
        // accessibility reader.
        RFIDWithUHFUART.present = false
        DeviceAPI.present = false
        Stage.signedIn()
        val before = Diag.snapshot().lastOrNull { "selectReader:" in it }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.waitUntil { Diag.snapshot().lastOrNull { "selectReader:" in it } !== before }
        assertEquals("UHF Demo (a11y) • ⚠ accesibilidad ON, servicio aún no conectado", Stage.text(main, R.id.txtHardwareSub))
        // Android binds the service and hands it its connection.
        val service = Robolectric.buildService(UhfDemoA11yService::class.java).create().get()
        // Wraps the binder returned by onBind as the client interface, so the test can call init
        // and deliver events the way the system does.
        val client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE)))
        // After init hands over a connection, the hub reports the service as bound.
        client.init(IAccessibilityServiceConnection.Default(), 1, Binder())
        ShadowLooper.idleMainLooper()
        assertTrue(UhfDemoA11yHub.isServiceBound())
        // Capture starts the reader: the demo's screen is scraped at once and on each demo event.
        showDemo(service, "Tags: 1", "EPC: $epc1")
        // Selecting Capture starts the reader, which reads the demo's screen at once, before any
        // event arrives.
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        nav.selectedItemId = R.id.nav_capture
        Stage.waitUntil { epc1 in Stage.text(main, R.id.txtLog) }
        // Collects the action suffix of each broadcast sent to DEMO_PKG, such as DOWN or UP, in
        // the order sent.
        fun triggers() = shadowOf(Stage.app).broadcastIntents.filter { it.`package` == DEMO_PKG }.map { it.action!!.substringAfterLast('_') }
        assertEquals(listOf("DOWN"), triggers())
        // The spaced hex line is joined into epc2.
        showDemo(service, "EPC: $epc1", "E2 80 11 70 00 00 02 01 A0 00 00 02")
        demoEvent(client)
        Stage.waitUntil { epc2 in Stage.text(main, R.id.txtLog) }
        // The demo leaves the screen: after three empty scrapes the reader warns.
        shadowOf(service).setWindows(emptyList())
        // Three content events with no windows give three empty reads, the number at which the
        // warning appears.
        repeat(3) { demoEvent(client) }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ uhfdemo no visible"))
        assertTrue("demo no visible (demoRoots=0)" in Stage.text(main, R.id.txtHardwareSub))
        // Leaving Capture stops it: closing sweeps, then the sink is released.
        nav.selectedItemId = R.id.nav_home
        // Advances the looper clock by 2.1 s so the delayed closing sweep and the sink release
        // have run.
        ShadowLooper.idleMainLooper(2100, MILLISECONDS)
        assertFalse(UhfDemoA11yHub.inventoryActive)
        assertEquals(listOf("DOWN", "UP"), triggers())
        assertEquals("UHF Demo (a11y) • UHF SDK ✓", Stage.text(main, R.id.txtHardwareSub))
        // Locating is refused on this reader (no RSSI).
        main.findViewById<View>(R.id.btnAvatar)!!.performClick()
        // Item 0 of the profile menu opens locating.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Localizar no disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun hubAdmitsPlausibleEpcsOncePerSessionAndTracksScrapeHealth() {
        val hub = UhfDemoA11yHub
        assertTrue(hub.isPlausibleUhfEpc(epc1))
        assertTrue(hub.isPlausibleUhfEpc("E28011700000020100000000A0000001"))
        // A 32-digit EPC also passes, so 24 is not the only length allowed.
        listOf(
            epc1.dropLast(1), epc1 + "0", epc1 + "0000000000", "0".repeat(24), "F".repeat(24), "AB".repeat(12),
            "0123456789ABCDEF01234567", "FEDCBA9876543210FEDCBA98", epc1.replace('A', 'G'),
        ).forEach { assertFalse(it, hub.isPlausibleUhfEpc(it)) }
        val reads = mutableListOf<String>()
        val heard = mutableListOf<String>()
        // The first callback takes admitted reads; the second hears every plausible EPC, with a
        // null RSSI because this reader has none.
        hub.setSink({ reads += it.epc }, { epc, rssi -> heard += epc; assertNull(rssi) })
        // Trimmed and upper-cased, this becomes epc1, so the next emit is a repeat that is heard
        // but not read again.
        hub.emitEpc(" e280117000000201a0000001 ")
        hub.emitEpc(epc1)
        // An implausible value is neither read nor heard.
        hub.emitEpc("0".repeat(24))
        assertEquals(listOf(epc1), reads)
        assertEquals(listOf(epc1, epc1), heard)
        // Health: empty scrapes without demo roots build up to the silent-loss risk.
        repeat(2) { hub.reportScrape(demoRoots = 0, found = 0) }
        // Two empty reads with no demo roots mark the demo missing, but silent-loss risk needs a
        // third.
        assertTrue(hub.health.demoMissing())
        assertFalse(hub.health.silentLossRisk())
        hub.reportScrape(demoRoots = 0, found = 0)
        assertTrue(hub.health.silentLossRisk())
        // A failed read clears demoMissing but leaves emptyStreak at 3.
        hub.reportScrape(demoRoots = 0, found = 0, failed = true)
        assertFalse(hub.health.demoMissing())
        assertEquals(3, hub.health.emptyStreak)
        // Finding EPCs resets emptyStreak to 0 and records when the last EPC was seen.
        hub.reportScrape(demoRoots = 1, found = 2)
        assertEquals(0, hub.health.emptyStreak)
        assertTrue(hub.health.lastEpcAtMs > 0)
        // A new session admits the same EPC again.
        hub.setSink({ reads += it.epc }, null)
        // setSink starts a new session with an empty set of seen EPCs, so epc1 is read again.
        hub.emitEpc(epc1)
        assertEquals(listOf(epc1, epc1), reads)
        hub.clearSink()
    }
}
