package com.calralor.rfidbridge.net

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Verificación de documentos (recepción y despacho). Lee las líneas esperadas del
 * documento desde el servidor y envía los EPCs colectados para verificar.
 *
 * La URL, API key y JWT se leen de providers (se resuelven en cada llamada).
 *
 * Endpoints (bajo /api/v1/warehouse):
 *   GET  /receipts/paginated?page=&page_size=        → { items, total }
 *   GET  /dispatches/paginated?page=&page_size=      → { items, total }
 *   GET  /{colección}/{docId}/lines/paginated?page=&page_size= → { items, total }
 *   POST /{colección}/{docId}/verify                 → VerifyResult
 */
class VerifyClient(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String,
    private val tokenProvider: () -> String,
) {
    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Documento disponible para verificar, con etiqueta legible para el usuario. */
    data class DocBrief(val id: String, val kind: String, val label: String)

    /**
     * Property names match the server's snake_case JSON keys because Gson maps fields by name.
     * Renaming a property breaks deserialization.
     */
    data class VerifyResult(
        val document_id: String,
        val kind: String,
        val total_expected: Int,
        val matched: Int,
        val missing: List<String>,
        val extra: List<String>,
        val complete: Boolean,
    )

    /**
     * Any other kind throws IllegalStateException. The URLs that call this are built before the
     * try blocks below, so the exception reaches the caller.
     */
    private fun collection(kind: String) = when (kind) {
        "receipt" -> "receipts"
        "dispatch" -> "dispatches"
        else -> error("Tipo de documento desconocido")
    }

    private fun base() = baseUrlProvider().trimEnd('/')

    /** Autentica con el JWT si está disponible, y siempre con la API key. */
    private fun withAuth(b: Request.Builder): Request.Builder {
        b.addHeader("X-Bridge-Api-Key", apiKeyProvider())
        val t = tokenProvider()
        // A blank token sends only the API key header.
        if (!t.isNullOrBlank()) b.addHeader("Authorization", "Bearer $t")
        return b
    }

    /**
     * Lista los documentos abiertos de recepción y despacho.
     * Recorre todas las páginas (de 50) hasta obtener `total`. Devuelve [] si algo
     * falla a mitad de la paginación.
     */
    fun listOpenDocuments(): List<DocBrief> {
        val out = mutableListOf<DocBrief>()

        for (kind in listOf("receipt", "dispatch")) {
            var page = 1
            var fetched = 0
            while (true) {
                val body = getBody(
                    "${base()}/api/v1/warehouse/${collection(kind)}/paginated?page=$page&page_size=50"
                ) ?: return emptyList()
                val (open, got, total) = when (kind) {
                    "receipt" -> {
                        val r = gson.fromJson(body, ReceiptList::class.java)
                        Triple(r.items.filter { it.lifecycle_status == "open" }
                            .map { DocBrief(it.id, kind, "📥 ${it.reference ?: it.id} · ${it.supplier ?: ""}") },
                            r.items.size, r.total)
                    }
                    else -> {
                        val d = gson.fromJson(body, DispatchList::class.java)
                        Triple(d.items.filter { it.lifecycle_status == "open" }
                            .map { DocBrief(it.id, kind, "📤 ${it.dispatch_ref ?: it.id} · ${it.destination ?: ""}") },
                            d.items.size, d.total)
                    }
                }
                out += open
                fetched += got
                // fetched counts every row on the page, not just the open ones. Counting only open
                // rows could never reach total, and the loop would not end. For example, total 120
                // means pages of 50, 50 and 20, so three requests.
                if (fetched >= total) break
                // Página vacía antes de llegar al total: datos incompletos.
                if (got == 0) return emptyList()
                page++
            }
        }
        return out
    }

    /** EPCs esperados del documento, paginando hasta cubrir `total`. null si falla. */
    fun fetchExpectedEpcs(doc: DocBrief): List<String>? {
        val epcs = mutableListOf<String>()
        var page = 1
        while (true) {
            val body = getBody(
                "${base()}/api/v1/warehouse/${collection(doc.kind)}/${doc.id}/lines/paginated?page=$page&page_size=100"
            ) ?: return null
            val list = gson.fromJson(body, LineList::class.java)
            epcs += list.items.map { it.tag_epc }
            // total is compared with the accumulated count, so repeated EPCs also count toward it.
            if (epcs.size >= list.total) return epcs
            // An empty page before reaching total returns null instead of requesting ever higher
            // pages. It is checked after the total test, so an empty final page still returns the
            // EPCs when the count is already covered.
            if (list.items.isEmpty()) return null
            page++
        }
    }

    /** Envía los EPCs colectados y devuelve el conteo contra el documento. null si falla. */
    fun submitVerification(doc: DocBrief, scannedEpcs: Collection<String>): VerifyResult? {
        val payload = gson.toJson(mapOf("scanned_epcs" to scannedEpcs.toList()))
        val req = withAuth(Request.Builder()
            .url("${base()}/api/v1/warehouse/${collection(doc.kind)}/${doc.id}/verify")
            .post(payload.toRequestBody(jsonMedia))).build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = resp.body?.string() ?: return null
                gson.fromJson(raw, VerifyResult::class.java)
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun getBody(url: String): String? {
        val req = withAuth(Request.Builder().url(url).get()).build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (e: Throwable) {
            null
        }
    }

    // ---- DTOs internos (solo para deserializar respuestas del servidor) ----
    private data class ReceiptList(val items: List<ReceiptRow>, val total: Int)
    private data class ReceiptRow(val id: String, val reference: String?, val supplier: String?, val lifecycle_status: String?)
    private data class DispatchList(val items: List<DispatchRow>, val total: Int)
    private data class DispatchRow(val id: String, val dispatch_ref: String?, val destination: String?, val lifecycle_status: String?)
    private data class LineList(val items: List<LineRow>, val total: Int)
    private data class LineRow(val tag_epc: String)
}
