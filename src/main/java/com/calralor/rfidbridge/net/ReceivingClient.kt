package com.calralor.rfidbridge.net

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente API Inventarios para mobile-bridge. Sólo endpoints de recepción.
 * Confirmación de ítem en el servidor: PATCH qty_scanned=1.
 *  - Cada marchamo escaneado se registra como línea y se confirma con
 *    PATCH qty_scanned=1. Sin confirmar la recepción del ítem no cuenta.
 *  - Cerrar recepción (POST close).
 *  - Resumen PO (GET po-validation).
 */
class ReceivingClient(
    private val baseUrlProvider: () -> String,
    /** API key del dispositivo (X-Bridge-Api-Key). */
    private val apiKeyProvider: () -> String,
    /** Token de sesión opcional (Bearer). */
    private val tokenProvider: () -> String?,
) {
    private val gson = Gson()

    /** Cliente con timeouts; TlsCompat ajusta la configuración TLS. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes are trimmed so joining with "/api/..." paths never produces "//".
     */
    private fun base(): String = baseUrlProvider().trimEnd('/')

    private fun Request.Builder.withAuth(): Request.Builder {
        // API key del dispositivo.
        addHeader("X-Bridge-Api-Key", apiKeyProvider())
        // Token de sesión, si lo hay.
        tokenProvider()?.takeIf { it.isNotBlank() }
            ?.let { addHeader("Authorization", "Bearer $it") }
        return this
    }

    /** Lista las recepciones con lifecycle_status "open" (paginado). */
    fun listOpenReceipts(): List<ReceiptBrief> {
        val all = mutableListOf<ReceiptBrief>()
        var page = 1
        return try {
            while (true) {
                val req = Request.Builder()
                    .url("${base()}/api/v1/warehouse/receipts/paginated?page=$page&page_size=50")
                    .get().withAuth().build()
                val resp = http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return emptyList()
                    gson.fromJson(r.body?.string() ?: return emptyList(), ReceiptListResponse::class.java)
                }
                all.addAll(resp.items)
                // Pages are fetched until the accumulated count reaches the server's total. For
                // example, total=120 at 50 per page takes three requests.
                if (all.size >= resp.total) break
                // Faltan elementos pero la página vino vacía: listado incompleto.
                if (resp.items.isEmpty()) return emptyList()
                page++
            }
            // The "open" filter is applied on the client after every page is loaded, so the result
            // can be shorter than total.
            all.filter { it.lifecycle_status == "open" }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A duplicate is reported with ok=false and duplicated=true. Callers must check duplicated
     * before treating ok=false as an error.
     */
    data class LineResult(val ok: Boolean, val duplicated: Boolean = false, val error: String = "")

    /** Registra el escaneo de un EPC en la recepción y confirma la recepción del
     *  ítem en el servidor: se crea la línea y se confirma con PATCH qty_scanned=1.
     *  Ante 409 se busca la línea existente: si ya estaba escaneada es duplicado,
     *  si no, se confirma. Bloqueante: llamar desde IO. */
    fun scanEpc(receiptId: String, epc: String): LineResult {
        // 1. Crear la línea.
        val body = gson.toJson(mapOf("tag_epc" to epc, "qty_expected" to 1))
            .toRequestBody(jsonMedia)
        val create = Request.Builder()
            .url("${base()}/api/v1/warehouse/receipts/$receiptId/lines")
            .post(body).withAuth().build()
        return try {
            val line = http.newCall(create).execute().use { r ->
                when {
                    // A 409 means a line for this EPC already exists. If it can't be found, the
                    // scan is reported as retryable rather than duplicate. If it is already
                    // scanned it counts as a duplicate. Otherwise the existing line is reused and
                    // confirmed below.
                    r.code == 409 -> {
                        val existing = findLine(receiptId, epc)
                            ?: return LineResult(false, false, "No se pudo comprobar la línea; reintenta")
                        if (existing.qty_scanned >= 1) {
                            // Ya recibida → duplicado.
                            return LineResult(false, duplicated = true)
                        }
                        // Línea existe pero no confirmada → confirmarla.
                        existing
                    }
                    !r.isSuccessful -> return LineResult(false, false, "Error ${r.code}")
                    else -> gson.fromJson(r.body?.string() ?: "{}", LineRow::class.java)
                }
            }
            // 2. Confirmar recepción del ítem en el servidor.
            markScanned(receiptId, line.id)
        } catch (e: Throwable) {
            // This also catches exceptions thrown by findLine, which has no handler of its own.
            // Without a message, a generic network error is reported.
            LineResult(false, false, e.message ?: "Error de red")
        }
    }

    /** Busca la línea existente con este EPC en la recepción (paginado). */
    private fun findLine(receiptId: String, epc: String): LineRow? {
        var page = 1
        var fetched = 0
        while (true) {
            val req = Request.Builder()
                .url("${base()}/api/v1/warehouse/receipts/$receiptId/lines/paginated?page=$page&page_size=100")
                .get().withAuth().build()
            val resp = http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                gson.fromJson(r.body?.string() ?: return null, LineList::class.java)
            }
            // EPCs are compared ignoring case, so hex tags match regardless of letter case.
            resp.items.firstOrNull { it.tag_epc.equals(epc, ignoreCase = true) }
                ?.let { return it }
            fetched += resp.items.size
            // The empty-page check stops the loop when the server's total overstates the available
            // lines.
            if (fetched >= resp.total || resp.items.isEmpty()) return null
            page++
        }
    }

    /** Confirma un ítem en el servidor: PATCH qty_scanned=1.
     *  Devuelve el resultado de la confirmación. */
    private fun markScanned(receiptId: String, lineId: String): LineResult {
        return try {
            val body = gson.toJson(mapOf("qty_scanned" to 1)).toRequestBody(jsonMedia)
            val req = Request.Builder()
                .url("${base()}/api/v1/warehouse/receipts/$receiptId/lines/$lineId")
                .patch(body).withAuth().build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    return LineResult(false, error = "No se confirmó recepción (HTTP ${r.code}); reintenta")
                }
                val line = gson.fromJson(r.body?.string() ?: "{}", LineRow::class.java)
                // An HTTP success alone is not a confirmation. The returned line must show
                // qty_scanned of at least 1.
                if (line.qty_scanned >= 1) LineResult(true)
                else LineResult(false, error = "Recepción no confirmada; reintenta")
            }
        } catch (e: Exception) {
            // Network failures become a retryable result instead of propagating to scanEpc.
            LineResult(false, error = "Recepción pendiente: ${e.message}; reintenta")
        }
    }

    /** Cierra la recepción. */
    fun closeReceipt(receiptId: String): Boolean {
        val req = Request.Builder()
            .url("${base()}/api/v1/warehouse/receipts/$receiptId/close")
            .post("{}".toRequestBody(jsonMedia))
            .withAuth().build()
        return try {
            // Only the status matters here; the response body is ignored.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            false
        }
    }

    /** Resumen de validación de la PO para la pantalla de resultados. */
    fun poValidation(receiptId: String): PoValidationSummary? {
        val req = Request.Builder()
            .url("${base()}/api/v1/warehouse/receipts/$receiptId/po-validation")
            .get().withAuth().build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                // Absent fields fall back to "", 0 or false. Only the sizes of unexpected and
                // unregistered are kept.
                val raw = gson.fromJson(r.body?.string() ?: "{}", PoValidationRaw::class.java)
                PoValidationSummary(
                    po_reference = raw.po_reference ?: "",
                    missing_total = raw.missing_total ?: 0,
                    surplus_total = raw.surplus_total ?: 0,
                    unexpected = raw.unexpected?.size ?: 0,
                    unregistered = raw.unregistered?.size ?: 0,
                    complete = raw.complete ?: false,
                )
            }
        } catch (e: Throwable) {
            null
        }
    }

    // ── DTOs ──────────────────────────────────────────────────────────

    data class ReceiptBrief(
        val id: String,
        val reference: String,
        val supplier: String,
        val purchase_order_id: String?,
        val po_reference: String?,
        val lifecycle_status: String,
    )
    private data class ReceiptListResponse(val items: List<ReceiptBrief>, val total: Int)
    private data class LineRow(val id: String, val tag_epc: String, val qty_scanned: Int)
    private data class LineList(val items: List<LineRow>, val total: Int)

    data class PoValidationSummary(
        val po_reference: String,
        val missing_total: Int,
        val surplus_total: Int,
        val unexpected: Int,
        val unregistered: Int,
        val complete: Boolean,
    )

    /**
     * Nullable fields let Gson leave absent keys as null, so defaults are applied above.
     */
    private data class PoValidationRaw(
        val po_reference: String?,
        val missing_total: Int?,
        val surplus_total: Int?,
        val unexpected: List<Any>?,
        val unregistered: List<Any>?,
        val complete: Boolean?,
    )
}
