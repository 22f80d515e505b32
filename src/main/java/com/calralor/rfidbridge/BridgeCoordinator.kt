/*
 * Turns tag reads into queued ReadItems, delivers them to the bridge in batches, and posts a
 * device heartbeat every 30 seconds. `ingest` stamps each read with the rental context and
 * operator, stores it in `ReadQueue` and wakes the sender loop. `drainOnce` then loops over
 * batches under `drainMutex`. It acks accepted ids, quarantines non-retryable rejections, and
 * halves the batch size to isolate bad reads. Once the queue is drained it applies pending rental
 * applications. `start()` must run for either loop to work, and every state change reaches the UI
 * through `emit` and `onStatus`.
 */
package com.calralor.rfidbridge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.google.gson.Gson
import com.calralor.rfidbridge.net.BridgeClient
import com.calralor.rfidbridge.net.HeartbeatRequest
import com.calralor.rfidbridge.net.ReadItem
import com.calralor.rfidbridge.net.ReadsBatchResponse
import com.calralor.rfidbridge.net.RentalClient
import com.calralor.rfidbridge.queue.ReadQueue
import com.calralor.rfidbridge.reader.TagRead

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orquestador: recibe lecturas, las encola de forma durable y las envía
 * por lotes; además envía latidos periódicos del equipo.
 */
class BridgeCoordinator(
    private val context: Context,
    private val prefs: AppPrefs,
    private val queue: ReadQueue,
    private val client: BridgeClient,
    private val scope: CoroutineScope,
    private val rentalClient: RentalClient? = null,
) {
    data class Status(
        val pending: Int,
        val sentTotal: Int,
        val lastMessage: String,
        /** null = aún no probado, true = último envío OK, false = fallando. */
        val connected: Boolean? = null,
        val rejected: Int = 0,
        val storageError: String? = null,
        val pendingApplications: Int = 0,
    )

    /**
     * Invoked synchronously on whatever thread calls `emit`, including the IO-dispatcher threads
     * of the sender and heartbeat loops.
     */
    var onStatus: ((Status) -> Unit)? = null
    private var senderJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Counts items acked since this instance was created; it is held only in memory.
     */
    private var sentTotal = 0
    private var lastMessage = "Listo"

    /** null = aún no probado. Se actualiza desde hilos de fondo → @Volatile. */
    @Volatile
    private var connected: Boolean? = null

    /**
     * Uptime in heartbeats is measured from construction, not from `start()`.
     */
    private val startedAt = System.currentTimeMillis()
    /**
     * Carried between sender iterations so that `nextSendWait` can double it after consecutive
     * failures.
     */
    private var backoffMs = SEND_INTERVAL_MS
    /**
     * Conflated, so many ingests before the sender waits collapse into one pending wake signal,
     * and `trySend` never suspends the caller.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Keeps `flushNow` and the sender loop from draining the same batch concurrently.
     */
    private val drainMutex = Mutex()

    /** Tamaño efectivo del lote; se reduce ante lotes rechazados y vuelve a MAX_BATCH tras un envío completo. */
    private var effectiveBatch = MAX_BATCH

    /**
     * Reads queue counts fresh on each call, so every emitted status reflects the queue at that
     * moment.
     */
    fun currentStatus(): Status = Status(
        pending = queue.size,
        sentTotal = sentTotal,
        lastMessage = lastMessage,
        connected = connected,
        rejected = queue.rejectedSize,
        storageError = queue.storageError ?: queue.migrationError,
        pendingApplications = queue.applications().size,
    )

    /** Entrada de una lectura ya normalizada. */
    fun ingest(
        read: TagRead,
        location: String = prefs.location,
        identifierKind: String = "chip",
        symbology: String? = null,
    ): ReadItem {
        // The enqueue result is dropped here; callers that need it should use `prepareRead` and
        // then `ingest(item)`.
        val item = prepareRead(read, location, identifierKind, symbology)
        ingest(item)
        return item
    }

    fun prepareRead(
        read: TagRead,
        location: String = prefs.location,
        identifierKind: String = "chip",
        symbology: String? = null,
    ): ReadItem {
        // El contexto de alquiler y el operario se toman al crear la
        // lectura, no al enviarla.
        val isRental = prefs.isRentalActive()
        // Example: with rental active and `rentalMode` equal to "return`, the module is
        // "rental_return"; any other mode, including "prep", gives "rental_prep".
        val module = when {
            !isRental -> "bridge"
            prefs.rentalMode == MODE_RETURN -> CONTEXT_RENTAL_RETURN
            else -> CONTEXT_RENTAL_PREP
        }
        // A blank location falls back to `prefs.location`, then `readerId`, then "SIN-UBICACION";
        // a blank operatorId is sent as null.
        return ReadItem(
            tagEpc = read.epc,
            location = location.ifBlank { prefs.location }.ifBlank { prefs.readerId }.ifBlank { "SIN-UBICACION" },
            readerId = prefs.readerId,
            rssi = read.rssi,
            deviceId = prefs.deviceId,
            moduleContext = module,
            contextRef = if (isRental) prefs.rentalProjectId else null,
            identifierKind = identifierKind,
            symbology = symbology,
            ingestId = read.ingestId,
            operatorId = prefs.operatorId.ifBlank { null },
        )
    }

    fun ingest(item: ReadItem): Boolean {
        // On storage failure the sender is not woken and the storage error, if any, becomes the
        // status message.
        if (!queue.add(item)) {
            emit(queue.storageError ?: "No se pudo encolar la lectura")
            return false
        }
        // Cuts short the sender's idle or backoff wait so a new read goes out promptly.
        wake.trySend(Unit)
        val suffix = item.contextRef?.let { " (${item.moduleContext} $it)" } ?: ""
        emit("EPC encolado$suffix: ${item.tagEpc}")
        return true
    }

    fun refreshStatus() = emit(lastMessage)

    /** Activa contexto de alquiler. */
    fun setRentalContext(projectId: String, reference: String, mode: String) {
        prefs.rentalProjectId = projectId
        prefs.rentalProjectRef = reference
        prefs.rentalMode = mode
        emit("${if (mode == MODE_RETURN) "Devolución" else "Preparación"} de $reference activada")
    }

    /** Envía cada aplicación de alquiler pendiente y confirma su cursor exacto. */
    private fun applyRentalReads() {
        // Without a rental client, pending applications stay in the queue untouched.
        val client = rentalClient ?: return
        for (application in queue.applications()) {
            when (val outcome = client.applyReads(application.project, application.mode, application.cursor)) {
                is RentalClient.ApplyOutcome.Ok -> {
                    val result = outcome.result
                    // The third argument is true when the server reports fewer than 2000 scanned
                    // reads.
                    queue.applied(application, result.cursor, result.scanned < 2000)
                    emit("Alquiler ${application.project}: ${result.scanned} aplicadas · ${result.rejected.size} rechazadas")
                }
                // Unauthorized and Failed outcomes leave the application queued, so the next
                // completed drain retries it.
                RentalClient.ApplyOutcome.Unauthorized ->
                    emit("Sesión caducada: asignación de alquiler pendiente. Vuelve a entrar.")
                is RentalClient.ApplyOutcome.Failed ->
                    emit("Asignación pendiente: ${outcome.detail}. Se reintentará automáticamente.")
            }
        }
    }

    fun clearRentalContext() {
        // The message is emitted only if rental mode was actually on before clearing.
        val was = prefs.isRentalActive()
        prefs.clearRental()
        if (was) emit("Modo alquiler desactivado")
    }

    fun start() {
        // Calling start repeatedly is harmless: a job is launched only when none exists or the
        // previous one has finished.
        if (senderJob?.isActive != true) senderJob = scope.launch(Dispatchers.IO) { senderLoop() }
        if (heartbeatJob?.isActive != true) heartbeatJob = scope.launch(Dispatchers.IO) { heartbeatLoop() }
    }

    fun stop() {
        senderJob?.cancel()
        senderJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /** Dispara un drenado manual sin solaparse con el bucle automático. */
    fun flushNow() {
        // If the sender loop holds `drainMutex`, this drain waits for it and then usually finds
        // less or nothing to send.
        scope.launch(Dispatchers.IO) {
            try {
                drainOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit("Entrega pendiente: ${e.message}")
            }
        }
    }

    private suspend fun senderLoop() {
        while (scope.isActive) {
            // `failed` is true when `drainOnce` asks for a retry or throws anything other than
            // cancellation.
            val failed = try {
                drainOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit("Entrega pendiente: ${e.message}")
                true
            }
            val (nextBackoffMs, waitMs) = nextSendWait(failed, queue.size == 0, backoffMs)
            backoffMs = nextBackoffMs
            // Sleeps until the timeout or a wake signal, whichever comes first; either way the
            // loop drains again.
            withTimeoutOrNull(waitMs) { wake.receive() }
        }
    }

    /**
     * Returns true when delivery should be retried with backoff, and false when the queue was
     * emptied or the app is not configured.
     */
    private suspend fun drainOnce(): Boolean = drainMutex.withLock {
        if (!prefs.isConfigured) {
            emit("Configura URL + API Key en Ajustes")
            return false
        }
        while (queue.size > 0) {
            val batch = queue.peekBatch(effectiveBatch.coerceAtLeast(1))
            if (batch.isEmpty()) break
            val res = client.sendBatch(batch)
            connected = res.ok
            if (res.ok) {
                // If the 2xx body does not parse or lacks `accepted`, nothing is acked or
                // quarantined and the whole batch stays queued.
                val parsed = runCatching { Gson().fromJson(res.body, ReadsBatchResponse::class.java) }.getOrNull()
                val accepted = parsed?.accepted
                if (parsed == null || accepted == null) {
                    emit("Respuesta de entrega inválida; lecturas conservadas")
                    return true
                }
                val acceptedIds = accepted.mapNotNull { it.ingestId }.toSet()
                val ackedItems = batch.filter { it.ingestId in acceptedIds }
                queue.ackIds(ackedItems)
                sentTotal += ackedItems.size
                // Only non-retryable rejections are quarantined; retryable ones remain queued and
                // count as unresolved.
                val rejected = parsed.rejected.orEmpty()
                    .filter { !it.retryable }
                    .associateBy { it.ingestId }
                batch.filter { rejected.containsKey(it.ingestId) }
                    .forEach { queue.quarantine(it.ingestId, rejected[it.ingestId]!!.code) }
                // Example: 10 reads, 7 accepted and 2 rejected as non-retryable leaves 1
                // unresolved; rejected ids not in this batch are not subtracted.
                val unresolved = batch.size - ackedItems.size -
                    rejected.keys.count { id -> batch.any { it.ingestId == id } }
                emit("Enviadas ${ackedItems.size}; pendientes ${queue.size}; revisar ${queue.rejectedSize}")
                if (unresolved > 0) {
                    // Lo no resuelto sigue en la cola local. Sin lista de
                    // rechazos, se reduce el lote para aislar las lecturas.
                    if (parsed.rejected == null && batch.size > 1) {
                        effectiveBatch = batch.size / 2
                        continue
                    }
                    return true
                }
                // A fully resolved batch restores the maximum size for the next peek.
                effectiveBatch = MAX_BATCH
                continue
            }
            // Repeated 413s halve the batch down to 1; that single read is then quarantined and
            // the size resets to 500.
            if (res.code == 413) {
                if (batch.size <= 1) {
                    queue.quarantine(batch.first().ingestId, "HTTP 413: ${res.body}")
                    effectiveBatch = MAX_BATCH
                    emit("Lectura conservada para revisión irreducible (413)")
                    continue
                }
                effectiveBatch = batch.size / 2
                emit("Lote grande (413): reduciendo a $effectiveBatch"); continue
            }
            // 400 and 422 follow the same halving rule, so one invalid read ends up quarantined
            // alone instead of blocking the rest.
            if (res.code == 400 || res.code == 422) {
                if (batch.size <= 1) {
                    queue.quarantine(batch.first().ingestId, "HTTP ${res.code}: ${res.body}")
                    effectiveBatch = MAX_BATCH
                    emit("Lectura conservada para revisión inválida (${res.code}): ${shortError(res.body)}")
                    continue
                }
                effectiveBatch = batch.size / 2
                emit("Lote inválido (${res.code}): aislando en lotes de $effectiveBatch"); continue
            }
            // Any other failure ends this drain, keeping the batch queued for the backed-off
            // retry.
            emit("Sin enviar (${res.code}). Reintentando… ${shortError(res.body)}")
            return true
        }
        // Reached only when the batch loop exits because the queue is empty or `peekBatch`
        // returned nothing.
        applyRentalReads()
        return false
    }

    private suspend fun heartbeatLoop() {
        while (scope.isActive) {
            // When not configured, no heartbeat is sent, but the loop still sleeps its full
            // interval.
            if (prefs.isConfigured) {
                val uptime = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
                val result = client.sendHeartbeat(
                    HeartbeatRequest(
                        readerId = prefs.readerId,
                        deviceId = prefs.deviceId,
                        deviceType = "handheld",
                        location = prefs.location,
                        batteryLevel = batteryLevel(),
                        appVersion = "rfid-bridge ${appVersion()}",
                        uptimeSeconds = uptime,
                    )
                )
                // Emits only when the code changes to 401 or 403, so repeated rejections do not
                // flood the status line.
                if ((result.code == 401 || result.code == 403) && lastHeartbeatCode != result.code) {
                    emit("Equipo rechazado por el portal (HTTP ${result.code})")
                }
                lastHeartbeatCode = result.code
            }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }

    private var lastHeartbeatCode = 0

    @Suppress("DEPRECATION")
    private fun batteryLevel(): Int? = runCatching {
        val bm = context.getSystemService(Context.BATTERY_SERVICE)
            as? BatteryManager
        val p = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        if (p in 0..100) p else {
            val i = context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            if (level >= 0 && scale > 0) level * 100 / scale else null
        }
    }.getOrNull()

    /**
     * A null `versionName` or a lookup failure both report "1.0".
     */
    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "1.0"

    /**
     * Keeps status messages to one line of at most 120 characters.
     */
    private fun shortError(body: String): String =
        body.take(120).replace("\n", " ")

    /**
     * Runs on the caller's thread and overwrites `lastMessage` before notifying.
     */
    private fun emit(msg: String) {
        lastMessage = msg
        onStatus?.invoke(currentStatus())
    }

    companion object {
        const val CONTEXT_RENTAL_PREP = "rental_prep"
        const val CONTEXT_RENTAL_RETURN = "rental_return"
        const val MODE_PREP = "prep"
        const val MODE_RETURN = "return"
        private const val SEND_INTERVAL_MS = 3_000L
        private const val MAX_BACKOFF_MS = 60_000L
        private const val IDLE_INTERVAL_MS = 30_000L
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val MAX_BATCH = 500

        /** Devuelve (nuevo backoff, espera hasta el próximo drenado). */
        internal fun nextSendWait(retry: Boolean, queueEmpty: Boolean, previousBackoffMs: Long): Pair<Long, Long> {
            // Example: consecutive failures from 3000 ms give waits of 6000, 12000, 24000 and
            // 48000 ms, then 60000 ms thereafter. A success resets the backoff to 3000 ms, waiting
            // 30000 ms if the queue is empty. A failure waits the backoff even when the queue is
            // empty.
            val backoffMs = if (retry) {
                (previousBackoffMs * 2)
                    .coerceAtLeast(SEND_INTERVAL_MS)
                    .coerceAtMost(MAX_BACKOFF_MS)
            } else {
                SEND_INTERVAL_MS
            }
            val waitMs = if (!retry && queueEmpty) IDLE_INTERVAL_MS else backoffMs
            return backoffMs to waitMs
        }
    }
}
