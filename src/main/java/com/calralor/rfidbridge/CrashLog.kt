/*
 * Keeps the most recent uncaught exception as text in the app's files directory and offers it to
 * the user the next time an activity opens. install chains a default handler that records the
 * crash and then passes it to the previous handler. record formats a header plus stack trace and
 * overwrites the single file, and maybeShow reads that file and shows a dialog at most once per
 * process. Copying or sharing leaves the file in place, so the crash shows again in the next
 * process until the user chooses Borrar.
 */
package com.calralor.rfidbridge

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registra el último cuelgue en un archivo y, la próxima vez que se abre la app,
 * lo muestra con opción de copiarlo/compartirlo.
 */
object CrashLog {

    const val TAG = "RfidBridgeCrash"
    private const val FILE_NAME = "last-crash.txt"
    /**
     * Held in memory only, so it resets when the process restarts.
     */
    private var shownThisProcess = false

    /** Instala el handler global que registra cualquier excepción no capturada. */
    fun install(app: Application) {
        // The previous handler is kept so the platform's normal crash handling still runs after
        // recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(app, thread, error)
            // Devuelve el cuelgue al handler previo.
            previous?.uncaughtException(thread, error)
        }
    }

    fun record(context: Context, thread: Thread, error: Throwable) {
        val text = format(thread, error)
        Log.e(TAG, text)
        try {
            // writeText replaces the file, so only the latest crash survives; a failure is logged
            // and swallowed so recording never throws from the crash handler.
            File(context.applicationContext.filesDir, FILE_NAME).writeText(text)
        } catch (t: Throwable) {
            Log.e(TAG, "no pude guardar el registro", t)
        }
    }

    fun read(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        // An empty file or a failed read both return null, which callers treat as no crash to
        // show.
        return if (file.isFile && file.length() > 0) runCatching { file.readText() }.getOrNull() else null
    }

    fun clear(context: Context) {
        File(context.applicationContext.filesDir, FILE_NAME).delete()
    }

    /** Muestra el último cuelgue (una vez por proceso). No hace nada si no hay. */
    fun maybeShow(activity: Activity) {
        // Skipping a finishing activity avoids attaching a dialog to a window that is going away.
        if (shownThisProcess || activity.isFinishing) return
        val crash = read(activity) ?: return
        // Set before showing, so any later activity in the same process skips the dialog even if
        // it was dismissed without a choice.
        shownThisProcess = true

        val scroll = ScrollView(activity)
        val view = TextView(activity).apply {
            text = crash
            setTextIsSelectable(true)
            // Converts 16 dp to pixels; at density 2.0 this gives 32 px.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            textSize = 12f
        }
        scroll.addView(view)

        AlertDialog.Builder(activity)
            .setTitle("La app se cerró")
            .setView(scroll)
            .setPositiveButton("Copiar") { _, _ -> copy(activity, crash) }
            .setNeutralButton("Compartir") { _, _ -> share(activity, crash) }
            .setNegativeButton("Borrar") { _, _ -> clear(activity) }
            .show()
    }

    private fun copy(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("cierre RFID Bridge", text))
        Toast.makeText(context, "Registro copiado", Toast.LENGTH_SHORT).show()
    }

    private fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "RFID Bridge cierre")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, "Compartir registro"))
    }

    private fun format(thread: Thread, error: Throwable): String {
        // Locale.US keeps the date digits and format independent of the device language; the time
        // uses the default time zone.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // printStackTrace writes the whole chain, including any causes.
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        return buildString {
            appendLine("RFID Bridge ${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE}) API ${Build.VERSION.SDK_INT}")
            appendLine(stamp)
            appendLine("Hilo: ${thread.name}")
            appendLine()
            append(trace)
        }
    }
}
