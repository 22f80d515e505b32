/*
 * Sends blocking HTTP calls to a backend and turns every outcome into a SyncResult instead of
 * throwing. The base URL and bearer token come from providers read on each request, so they can
 * change at runtime. The OkHttp client is built once, and TlsCompat.applyTo reads its trust setup
 * at that moment, so TlsCompat.install must run before construction.
 */
package com.calralor.rfidbridge.net

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** Cliente de sincronizacion con el backend. */
class SyncClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String = { "" },
) {
    private val gson = Gson()
    // applyTo also turns off redirects and adds the host allowlist check to every call.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply { TlsCompat.applyTo(this) }
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    data class SyncResult(val ok: Boolean, val body: String = "", val error: String = "")

    // Trailing slashes are trimmed, so "x/" becomes "x" and the paths below never get "//".
    private val base: String get() = baseUrlProvider().trimEnd('/')

    private fun auth(req: Request.Builder): Request.Builder {
        val t = tokenProvider()
        // A blank token sends no Authorization header at all.
        if (t.isNotBlank()) req.header("Authorization", "Bearer $t")
        return req
    }

    fun downloadItems(page: Int = 1, pageSize: Int = 100): SyncResult =
        execute(auth(Request.Builder().url("$base/api/v1/items/paginated?page=$page&page_size=$pageSize").get()).build())

    fun downloadBrands(): SyncResult =
        execute(auth(Request.Builder().url("$base/api/v1/catalogs/brands").get()).build())

    fun downloadSites(): SyncResult =
        execute(auth(Request.Builder().url("$base/api/v1/catalogs/sites").get()).build())

    fun downloadLocations(): SyncResult =
        execute(auth(Request.Builder().url("$base/api/v1/catalogs/locations").get()).build())

    fun uploadTelemetry(eventType: String, payload: Map<String, Any?>): SyncResult {
        // Added last, so any "event_type" key in payload is overwritten.
        val body = gson.toJson(payload + mapOf("event_type" to eventType))
        val req = Request.Builder()
            .url("$base/api/v1/telemetry/record")
            .post(body.toRequestBody(jsonMedia))
        return execute(auth(req).build())
    }

    // This is synchronous, so callers must stay off the UI thread. Non-2xx replies drop the body
    // and give "Error <code>". Exceptions, such as timeouts or a rejected host, give their
    // message.
    private fun execute(req: Request): SyncResult = runCatching {
        http.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) SyncResult(true, resp.body?.string().orEmpty())
            else SyncResult(false, error = "Error ${resp.code}")
        }
    }.getOrElse { SyncResult(false, error = it.message ?: "Error de red") }
}
