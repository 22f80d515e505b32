/*
 * HTTP client for zone audits that reads the base URL, API key and token from providers on every
 * request, so changed settings take effect without rebuilding it. Both calls run synchronously on
 * the caller's thread, parse JSON with Gson into the nested data classes, and turn non-2xx
 * responses, blank bodies and thrown exceptions into an empty list or null.
 */
package com.calralor.rfidbridge.net

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Zone-audit client. Lists open audits and asks the server to apply reads
 * to an audit, returning its progress: found / matched / missing / unexpected.
 */
class ZoneAuditClient(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    private val gson = Gson()
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }
        .build()

    private fun base(): String = baseUrlProvider().trimEnd('/')

    private fun Request.Builder.withAuth(): Request.Builder {
        addHeader("X-Bridge-Api-Key", apiKeyProvider())
        // The API key is always sent, but a null or blank token adds no Authorization header.
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { addHeader("Authorization", "Bearer $it") }
        return this
    }

    data class AuditBrief(
        val id: String,
        val reference: String,
        @SerializedName("location_name") val locationName: String,
        val status: String,
        val expected: Int = 0,
        val found: Int = 0,
    ) { fun label() = "$locationName · $reference · $found/$expected" }

    /**
     * label falls back from sku to name to the last 8 characters of the EPC, so an EPC shorter
     * than 8 characters is shown whole.
     */
    data class TagBrief(
        val epc: String = "",
        val sku: String? = null,
        val name: String? = null,
    ) { fun label() = sku ?: name ?: epc.takeLast(8) }

    data class AuditProgress(
        val expected: Int = 0,
        val found: Int = 0,
        val matched: Int = 0,
        val missing: List<TagBrief> = emptyList(),
        val unexpected: List<TagBrief> = emptyList(),
        val complete: Boolean = false,
    ) { val missingCount get() = missing.size; val unexpectedCount get() = unexpected.size }

    private data class AuditListResponse(val items: List<AuditBrief> = emptyList())

    /** Open audits, first page of up to 50. Empty on failure. */
    fun listOpen(): List<AuditBrief> {
        val req = Request.Builder()
            .url("${base()}/api/v1/zone-audits?status=open&page_size=50")
            .get().withAuth().build()
        val resp = runCatching {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                val body = r.body?.string().orEmpty()
                // If Gson yields null, items is null and the elvis below maps it to an empty list.
                if (body.isBlank()) emptyList() else gson.fromJson(body, AuditListResponse::class.java)?.items
            }
        }.getOrNull()
        return resp ?: emptyList()
    }

    /**
     * Posts an empty apply-reads request for an audit. Returns the updated
     * progress, or null on failure.
     */
    fun applyReads(auditId: String): AuditProgress? {
        val req = Request.Builder()
            .url("${base()}/api/v1/zone-audits/$auditId/apply-reads")
            .post(ByteArray(0).toRequestBody(null, 0, 0))
            .withAuth().build()
        return runCatching {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val body = r.body?.string().orEmpty()
                if (body.isBlank()) null else gson.fromJson(body, AuditProgress::class.java)
            }
        }.getOrNull()
    }
}
