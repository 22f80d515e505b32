package com.calralor.rfidbridge.net

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Cliente HTTP del puente. Envía los lotes de lecturas al endpoint del server
 * (/api/v1/bridge/v1/reads/batch) adjuntando API key + Bearer token,
 * heartbeats de dispositivo y diagnósticos, y devuelve el resultado de cada llamada.
 */
class BridgeClient(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String,
    private val tokenProvider: () -> String = { "" },
) {
    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }   // ajustes TLS (ver TlsCompat)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun base(): String = baseUrlProvider().trimEnd('/')

    /** Adjunta los headers de auth comunes (API key del puente + Bearer del operador). */
    private fun Request.Builder.authHeaders(): Request.Builder {
        header("X-Bridge-Api-Key", apiKeyProvider())
        val tok = tokenProvider()
        if (tok.isNotBlank()) header("Authorization", "Bearer $tok")
        return this
    }

    /**
     * Envía un lote de lecturas. ok=true si el server respondió 2xx; cualquier
     * otro caso (error de red, 401, 5xx) devuelve ok=false.
     */
    fun sendBatch(reads: List<ReadItem>): Result {
        val json = gson.toJson(ReadsBatchRequest(reads))

        return execute {
            Request.Builder()
                .url("${base()}/api/v1/bridge/v1/reads/batch")
                .post(json.toRequestBody(jsonMedia))
                .authHeaders()
                .build()
        }
    }

    /** Heartbeat de dispositivo. */
    fun sendHeartbeat(hb: HeartbeatRequest): Result {
        val json = gson.toJson(hb)
        return execute {
            Request.Builder()
                .url("${base()}/api/v1/devices/heartbeat")
                .post(json.toRequestBody(jsonMedia))
                .authHeaders()
                .build()
        }
    }

    /** Diagnóstico: sube líneas de log junto con una nota. */
    fun sendDiag(deviceId: String, note: String, lines: List<String>): Result {
        val json = gson.toJson(mapOf(
            "device_id" to deviceId, "note" to note, "lines" to lines,
        ))
        return execute {
            Request.Builder()
                .url("${base()}/api/v1/bridge/v1/diag")
                .post(json.toRequestBody(jsonMedia))
                .authHeaders()
                .build()
        }
    }

    /** Health check sin envío de datos ni headers de auth. */
    fun ping(): Result {
        return execute {
            Request.Builder()
                .url("${base()}/health")
                .get()
                .build()
        }
    }

    private fun execute(buildRequest: () -> Request): Result {
        return try {
            http.newCall(buildRequest()).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                Result(response.isSuccessful, response.code, bodyText)
            }
        } catch (e: Exception) {
            Result(false, -1, e.message ?: "error de red")
        }
    }

    data class Result(val ok: Boolean, val code: Int, val body: String)
}
