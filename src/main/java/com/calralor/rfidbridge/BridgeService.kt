/*
 * Runs as a foreground data-sync service that keeps the app-wide coordinator delivering reads in
 * the background while showing a status notification. onCreate creates the channel, promotes the
 * service to the foreground, starts the coordinator held by BridgeApp, and then launches a
 * main-thread loop that rebuilds the notification from the coordinator's current status every five
 * seconds. onDestroy cancels that loop before stopping the coordinator. The service is started
 * only through its own start and stop helpers and does not accept bindings.
 */
package com.calralor.rfidbridge

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service: mantiene la entrega al backend viva en segundo plano.
 */
class BridgeService : Service() {

    companion object {
        private const val CHANNEL_ID = "bridge_delivery"
        private const val NOTIF_ID = 1001
        private const val NOTIF_REFRESH_MS = 5000L

        /**
         * startForegroundService lets the service be launched while the app is in the background,
         * but on newer API levels it obliges onCreate to call startForeground promptly or the
         * system kills the process.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BridgeService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BridgeService::class.java))
        }
    }

    private val app: BridgeApp
        get() = application as BridgeApp

    private var notifJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Notificación + foreground primero (tolerante a fallo para intentar arrancar
        // la entrega igual).
        try {
            // A failure here is only logged, so the coordinator still starts even if foreground
            // promotion was refused.
            startForegroundCompat(buildNotification("Iniciando entrega…"))
        } catch (t: Throwable) {
            Log.e(CrashLog.TAG, "startForeground", t)
        }
        // The coordinator lives in BridgeApp, so it outlives this service instance and is only
        // started and stopped here.
        app.coordinator.start()

        // The scope is created just for this loop and is not tied to the app scope; only
        // cancelling notifJob in onDestroy ends it.
        notifJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                val status = app.coordinator.currentStatus()
                // For a status with pending 3 and sentTotal 120 this yields "Pendientes: 3 ·
                // Enviadas: 120".
                val text = "Pendientes: ${status.pending} · Enviadas: ${status.sentTotal}"
                // Reusing NOTIF_ID replaces the foreground notification in place instead of
                // stacking new ones.
                notify(buildNotification(text, detail = status.lastMessage))
                delay(NOTIF_REFRESH_MS)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and restarts delivery.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The loop is cancelled first so it stops polling currentStatus on a coordinator that is
        // being stopped.
        notifJob?.cancel()
        notifJob = null
        app.coordinator.stop()
        super.onDestroy()
    }

    private fun startForegroundCompat(notification: Notification) {
        // Servicio en primer plano de tipo dataSync.
        ServiceCompat.startForeground(
            this, NOTIF_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * Notificación de estado construida con NotificationCompat; el detalle es opcional.
     */
    private fun buildNotification(title: String, detail: String? = null): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(mainActivityIntent())
        // Without a detail the notification shows only the title.
        if (detail != null) builder.setContentText(detail)
        return builder.build()
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every rebuild, and
     * FLAG_IMMUTABLE is required when targeting recent API levels.
     */
    private fun mainActivityIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun notify(notification: Notification) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIF_ID, notification)
    }

    private fun createChannel() {
        // Channels exist only from API 26; older versions rely on the builder's low priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannelFactory.create(
                CHANNEL_ID,
                "Entrega de lecturas",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Mantiene el envío de lecturas al backend en segundo plano."
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing channel ID does not reset its importance, so calling this on
            // every onCreate is harmless.
            manager.createNotificationChannel(channel)
        }
    }
}
