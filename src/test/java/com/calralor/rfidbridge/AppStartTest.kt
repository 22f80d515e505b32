package com.calralor.rfidbridge

import android.database.sqlite.SQLiteDatabase
import android.view.View
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.queue.ReadQueue
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(BridgeTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentOpensLogin() {
        val app = Stage.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertTrue(activity.findViewById<View>(R.id.btnLogin)!!.isShown)
        assertTrue(activity.findViewById<View>(R.id.inputUser)!!.isShown)
    }

    @Test
    fun storedSessionOpensMainAndEachSectionShows() {
        Stage.signedIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        val sections = mapOf(
            R.id.nav_capture to R.id.sectionCapture, R.id.nav_receive to R.id.sectionReceive,
            R.id.nav_verify to R.id.sectionVerify, R.id.nav_search to R.id.sectionSearch,
            R.id.nav_home to R.id.sectionHome,
        )
        for ((item, section) in sections) {
            nav.selectedItemId = item
            assertTrue(main.findViewById<View>(section)!!.isShown)
            sections.values.filter { it != section }.forEach { assertFalse(main.findViewById<View>(it)!!.isShown) }
        }
    }

    @Test
    fun readQueueKeepsReadsSealed() {
        val queue = ReadQueue(Stage.app)
        val epc = "E280117000000201A0000001"
        assertTrue(queue.add(ReadItem(tagEpc = epc, location = "Bodega central", readerId = "RDR-001", ingestId = "in-1")))
        val path = Stage.app.getDatabasePath("bridge_delivery.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT payload FROM reads", null).use {
                assertTrue(it.moveToFirst())
                assertTrue(it.getString(0).startsWith("RBENC1:"))
                assertFalse(it.getString(0).contains(epc))
            }
        }
        assertEquals(epc, queue.peekBatch(10).single().tagEpc)
    }
}
