/*
 * Starts the app the way the launcher would and saves a PNG of the first screen to
 * target/screen.png. The activity class is taken from the package's launch intent, so the activity
 * drawn is whichever one the manifest marks as the launcher. NATIVE graphics mode is what makes
 * drawing into a Bitmap produce real pixels.
 */
package com.calralor.rfidbridge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README "Start"): stand-in backend, server setting, launcher intent → PNG of the screen. */
@RunWith(BridgeTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Stage.prefs()
        val launch = Stage.app.packageManager.getLaunchIntentForPackage(Stage.app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val view = activity.window.decorView
        // setup() has already laid the window out, so the decor view's width and height are its
        // real on-screen size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png").absoluteFile
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
    }
}
