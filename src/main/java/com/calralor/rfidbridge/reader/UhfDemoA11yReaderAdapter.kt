package com.calralor.rfidbridge.reader

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager

/**
 * Adaptador POC "UHF Demo (a11y)": lee etiquetas UHF de la pantalla del demo
 * ([DEMO_PKG]) por scraping de accesibilidad ([UhfDemoA11yService]). El
 * inventario lo hace el demo; el bridge solo observa su pantalla.
 *
 *  1. "Conectar" comprueba que estén el paquete del demo y nuestro servicio a11y.
 *  2. "Iniciar" abre el demo (si no está al frente) y le manda el gatillo de
 *     inicio por broadcast; el hub recibe las lecturas del scrape.
 *  3. "Detener" manda el gatillo de parada, hace dos barridos de cierre
 *     diferidos y vuelve al bridge.
 *
 * LIMITACIÓN: sin RSSI/distancia → "Localizar" no mide proximidad.
 */
class UhfDemoA11yReaderAdapter : ReaderAdapter {

    override val name: String = "UHF Demo (a11y)"

    /** Se pasa al hub junto con el sink de lecturas al iniciar el inventario. */
    override var proximityListener: ((epc: String, rssi: Int?) -> Unit)? = null

    private var appContext: Context? = null
    private var running: Boolean = false
    private var statusListener: ((status: String, error: Boolean) -> Unit)? = null
    private var warnedDemoMissing: Boolean = false
    /**
     * All delayed work runs on the main looper. removeCallbacksAndMessages(null) drops every
     * pending step at once.
     */
    private val main = Handler(Looper.getMainLooper())

    /** "Conectado" = está el paquete del demo y NUESTRO servicio a11y está ON. */
    override fun isAvailable(): Boolean {
        val ctx = appContext ?: return false
        return hasDemoPackage(ctx) && isA11yEnabled(ctx)
    }

    /**
     * Valida el paquete del demo y el servicio a11y; solo si ambos están
     * avisa de que todo está listo.
     */
    override fun connect(context: Context): Boolean {
        // Stored even when the checks below fail, so isAvailable can turn true later without a new
        // connect.
        appContext = context.applicationContext
        if (hasDemoPackage(context) && isA11yEnabled(context)) {
            statusListener?.invoke(
                "OK — deja uhfdemo conectado a /dev/ttyS1 @ 115200 e inventariando",
                false
            )
            return true
        }
        // Returns false with no status message.
        return false
    }

    override fun startInventory(onRead: (TagRead) -> Unit) {
        // Nada pendiente: si quedó una sesión colgada, libérala antes.
        main.removeCallbacksAndMessages(null)
        // Set before the health listener is installed, because that listener ignores health
        // updates while not running.
        running = true
        // Reset so every session can raise the warning once.
        warnedDemoMissing = false
        // Aviso único si el scrape indica riesgo de perder etiquetas en silencio.
        UhfDemoA11yHub.setHealthListener { h ->
            if (running && !warnedDemoMissing && h.silentLossRisk()) {
                warnedDemoMissing = true
                statusListener?.invoke(
                    "⚠️ uhfdemo no visible (demoRoots=0). Pon el demo en primer plano o el inventario pierde etiquetas en silencio.",
                    true
                )
            }
        }
        // Installed before the demo is launched or triggered, so the first scraped reads already
        // have a destination.
        UhfDemoA11yHub.setSink(onRead, proximityListener)
        // Abre el demo si no está al frente y mándale el gatillo de inicio.
        val launched = launchDemo()
        // Sent whether or not the demo was launched, with no wait for it to come to the front.
        sendDemoTrigger(down = true)
        Log.i(TAG, "inventario a11y ON (gatillo demo + scrape, lanzado=$launched)")
        statusListener?.invoke(
            if (launched)
                "Abriendo uhfdemo… barre con el gatillo y pulsa Detener para volver. " +
                    "Sin RSSI: Localizar no mide distancia. " +
                    "Contrasta el total con 共读到标签个数 del demo."
            else
                "Escuchando UI del uhfdemo. Si no llegan EPCs: abre el demo, " +
                    "conecta /dev/ttyS1 @ 115200 y pulsa 开始 (inventario). " +
                    "Sin RSSI: Localizar no mide distancia.",
            false
        )
    }

    override fun inventoryStarted(): Boolean = running

    override fun stopInventory() {
        // A repeated stop is a no-op, so it never queues a second chain of sweeps or sends another
        // stop trigger.
        if (!running) return
        running = false
        sendDemoTrigger(down = false)
        Log.i(TAG, "inventario a11y OFF — barrido de cierre en ${SETTLE_MS}ms")
        // Dos barridos de cierre diferidos; luego se suelta el sink y se
        // vuelve al bridge.
        main.postDelayed({
            UhfDemoA11yHub.finalSweep("cierre")
            // Each step waits SETTLE_MS after the previous one. The first sweep runs at 700 ms
            // after stop, the second at 1400 ms, and the sink is released at 2100 ms.
            main.postDelayed({
                UhfDemoA11yHub.finalSweep("cierre-2")
                main.postDelayed({
                    UhfDemoA11yHub.clearSink()
                    returnToBridge()
                }, SETTLE_MS)
            }, SETTLE_MS)
        }, SETTLE_MS)
    }

    override fun disconnect() {
        // Suelta la sesión: nada pendiente, gatillo de parada y sin sink.
        main.removeCallbacksAndMessages(null)
        running = false
        sendDemoTrigger(down = false)
        UhfDemoA11yHub.clearSink()
    }

    override fun hardwareStatus(): String? {
        val ctx = appContext ?: return "sin context"
        if (!hasDemoPackage(ctx)) return "uhfdemo ausente"
        if (!isA11yEnabled(ctx)) return "accesibilidad OFF — actívala para UHF POC"
        // Checks run from the most basic to the most specific, and only the first failure is
        // reported.
        if (!UhfDemoA11yHub.isServiceBound()) return "accesibilidad ON, servicio aún no conectado"
        // Durante el inventario: el demo tapado = lectura incompleta.
        if (running && UhfDemoA11yHub.health.demoMissing())
            return "demo no visible (demoRoots=0) — pon uhfdemo delante o se pierden etiquetas"
        // Null means no warning is shown.
        return null // limpio → sin aviso
    }

    override fun setStatusListener(listener: ((status: String, error: Boolean) -> Unit)?) {
        statusListener = listener
    }

    /**
     * Abre el demo con su lanzador estándar si NO está al frente; si ya lo
     * está, lo deja.
     * @return true si se le pidió abrir (para personalizar el status).
     */
    private fun launchDemo(): Boolean {
        val ctx = appContext ?: return false
        // Returning false here selects the "listening" status text instead of the "opening" one.
        if (UhfDemoA11yHub.isDemoInForeground()) {
            Log.i(TAG, "demo ya en primer plano: no se relanza")
            return false
        }
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(DEMO_PKG)
                ?: return false
            // NEW_TASK is required because the stored context is the application context, not an
            // Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (t: Throwable) {
            Log.w(TAG, "no se pudo abrir el demo", t)
            false
        }
    }

    /** Vuelve la ventana del bridge al frente tras el barrido de cierre. */
    private fun returnToBridge() {
        val ctx = appContext ?: return
        try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: return
            ctx.startActivity(
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            )
            Log.i(TAG, "bridge de vuelta al frente")
        } catch (t: Throwable) {
            Log.w(TAG, "no se pudo volver al bridge", t)
        }
    }

    /**
     * Manda el broadcast de gatillo al paquete del demo: [down] al iniciar el
     * inventario, arriba al pararlo.
     */
    private fun sendDemoTrigger(down: Boolean) {
        val ctx = appContext ?: return
        val action = if (down) ACTION_TRIGGER_DOWN else ACTION_TRIGGER_UP
        try {
            // The package restriction delivers the broadcast only to the demo package.
            val intent = Intent(action).setPackage(DEMO_PKG)
            ctx.sendBroadcast(intent)
            Log.i(TAG, "broadcast gatillo demo: $action")
        } catch (t: Throwable) {
            Log.w(TAG, "no se pudo enviar gatillo al demo", t)
        }
    }

    companion object {
        private const val TAG = "UhfDemoA11y"
        // Pausa entre los barridos de cierre.
        private const val SETTLE_MS = 700L
        // Action que se manda al demo al iniciar el inventario.
        private const val ACTION_TRIGGER_DOWN =
            "com.android.action.keyevent.KEYCODE_KEYCODE_UHF_DOWN"
        // Action que se manda al demo al parar el inventario.
        private const val ACTION_TRIGGER_UP =
            "com.android.action.keyevent.KEYCODE_KEYCODE_UHF_UP"
        const val DEMO_PKG = "com.example.module_android_demo"

        /** ¿Está instalado el paquete del demo? */
        fun hasDemoPackage(context: Context): Boolean =
            try {
                // An absent package makes this throw, and any throwable counts as not installed.
                context.packageManager.getPackageInfo(DEMO_PKG, 0)
                true
            } catch (_: Throwable) {
                false
            }

        /**
         * ¿Está ON NUESTRO servicio a11y?
         *
         * Primero se busca en la lista de servicios habilitados del
         * [AccessibilityManager]; si no aparece, se consulta el ajuste secure
         * `enabled_accessibility_services`.
         */
        fun isA11yEnabled(context: Context): Boolean {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
                ?: return false
            // If accessibility is off globally, our service cannot be running, so neither lookup
            // is done.
            if (!am.isEnabled) return false
            val ours = ComponentName(context, UhfDemoA11yService::class.java)

            // 1) Servicios habilitados de cualquier tipo de feedback.
            if (am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .any { info ->
                        ComponentName.unflattenFromString(info.id) == ours ||
                            info.id.contains("UhfDemoA11yService")
                    }
            ) return true

            // 2) Ajuste secure: lista separada por ':' (forma "pkg/.Cls:otro/.Otro").
            val secure = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val token = ours.flattenToString()         // com.pkg/com.pkg.X.UhfDemoA11yService
            val shortToken = ours.flattenToShortString() // com.pkg/.X.UhfDemoA11yService
            // For example, "a/.B:com.pkg/.X.UhfDemoA11yService" splits into two entries, and the
            // second one matches by its suffix.
            return secure.split(':').any { entry ->
                entry.equals(token, ignoreCase = true) ||
                    entry.equals(shortToken, ignoreCase = true) ||
                    entry.endsWith("/UhfDemoA11yService") ||
                    entry.endsWith(".UhfDemoA11yService")
            }
        }

        /** Lleva a Ajustes → Accesibilidad para activar el servicio. */
        fun openAccessibilitySettings(context: Context) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) {
                // Si no se puede, al menos que abra Ajustes generales.
                try {
                    context.startActivity(
                        Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Throwable) {
                    // Sin reparación posible desde aquí.
                }
            }
        }
    }
}
