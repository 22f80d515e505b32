/*
 * Wraps the bridge's HTTP calls to the SaaS backend for label printing. It fetches a rendered
 * print payload for an item and scanned EPC, reports a print job's outcome, links an EPC to an
 * item, searches items and lists active templates. Each public method calls the constructor
 * lambdas for base URL, API key and optional bearer token at request time, so a changed setting
 * applies to the next call without rebuilding the client. Calls use execute() on one shared
 * OkHttpClient and block the calling thread. Exceptions raised while sending or parsing are caught
 * and turned into null, false, an empty list or an AssociateResult carrying the error.
 */
package com.calralor.rfidbridge.print

import com.google.gson.Gson
import com.calralor.rfidbridge.net.TlsCompat
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente REST hacia el SaaS para imprimir etiquetas.
 *
 * Endpoints:
 *   POST /api/v1/label-templates/{template_id}/print-payload
 *   POST /api/v1/print-jobs/{print_job_id}/report
 *   POST /api/v1/tags          (asociación EPC ↔ item)
 *   GET  /api/v1/items/paginated
 *   GET  /api/v1/label-templates?active=true
 *
 * Auth: header X-Bridge-Api-Key. Bearer es opcional —
 * si tokenProvider devuelve algo, se agrega; si no, solo API key.
 */
class PrintClient(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String,
    private val tokenProvider: () -> String?
) {
    /**
     * Property names are snake_case because Gson maps JSON keys to field names as written, so
     * renaming a field silently stops it from being filled.
     */
    data class TemplateBrief(
        val id: String,
        val name: String,
        val printer_type: String,
        val width_mm: Int,
        val height_mm: Int
    )

    /**
     * Gson fills fields by reflection and does not enforce Kotlin nullability, so id, sku or name
     * can still be null at runtime if the server omits them.
     */
    data class Item(
        val id: String,
        val sku: String,
        val name: String,
        val barcode: String?,
        val brand: String?,
        val category: String?,
        val size: String?,
        val color: String?,
        val season: String?,
        val image_url: String?,
    )

    /** Respuesta del endpoint /label-templates/{id}/print-payload. */
    data class PrintPayload(
        val print_job_id: String?,
        val template_id: String,
        val template_name: String,
        val printer_type: String,
        val width_mm: Int,
        val height_mm: Int,
        val orientation: String,
        val zpl: String?,
        val tspl: String?,
        val epl: String?,
        val raw_hex: String?,
    )

    /**
     * One Gson instance serves both request bodies and response parsing for every method.
     */
    private val gson = Gson()
    /**
     * The builder goes through TlsCompat.applyTo before build(), so every request made by this
     * class uses whatever that call configures.
     */
    private val client = OkHttpClient.Builder().apply {
        TlsCompat.applyTo(this)
    }.build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Pide al SaaS el payload de impresión del template indicado para los
     * datos del item + EPC escaneado. Devuelve null si falla.
     */
    fun fetchPrintPayload(
        templateId: String,
        item: Item,
        epc: String,
    ): PrintPayload? {
        val url = "${baseUrlProvider()}/api/v1/label-templates/$templateId/print-payload"
        // Null item fields become empty strings because Gson drops null map values by default;
        // this way every key is always present in the body.
        val payload = mapOf(
            "epc" to epc,
            "sku" to item.sku,
            "name" to item.name,
            "barcode" to (item.barcode ?: ""),
            "brand" to (item.brand ?: ""),
            "category" to (item.category ?: ""),
            "size" to (item.size ?: ""),
            "color" to (item.color ?: ""),
            "season" to (item.season ?: ""),
            "image_url" to (item.image_url ?: ""),
        )
        val body = gson.toJson(payload).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url(url)
            .post(body)
            .apply {
                // The same header block is repeated in each method, so an auth change has to be
                // made in all five places.
                addHeader("X-Bridge-Api-Key", apiKeyProvider())
                val t = tokenProvider()
                if (t != null) addHeader("Authorization", "Bearer $t")
            }
            .build()
        return try {
            // use closes the response on every path, including the early return null statements,
            // which leave the whole method from inside the inline lambda.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A missing body is treated like an HTTP failure and yields null.
                val text = resp.body?.string() ?: return null
                gson.fromJson(text, PrintPayload::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Reporta el resultado de un PrintJob al SaaS.
     *
     * printed: se envía como status "printed" | "failed".
     * detail: mensaje opcional.
     */
    fun reportPrintJob(printJobId: String, printed: Boolean, detail: String? = null): Boolean {
        val url = "${baseUrlProvider()}/api/v1/print-jobs/$printJobId/report"
        // The map is inferred as MutableMap<String, String>, so detail must be a String. For
        // example, reportPrintJob("j1", false, "paper out") sends
        // {"status":"failed","detail":"paper out"}.
        val payload = mutableMapOf(
            "status" to (if (printed) "printed" else "failed"),
        )
        if (detail != null) payload["detail"] = detail
        val body = gson.toJson(payload).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url(url)
            .post(body)
            .apply {
                addHeader("X-Bridge-Api-Key", apiKeyProvider())
                val t = tokenProvider()
                if (t != null) addHeader("Authorization", "Bearer $t")
            }
            .build()
        return try {
            // Only the status code counts and the response body is ignored. Unlike the other
            // methods, an exception here is not printed and simply returns false.
            client.newCall(req).execute().use { resp -> resp.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /** Resultado de la asociación: ok / duplicado / otro error. */
    data class AssociateResult(
        val ok: Boolean,
        val duplicated: Boolean = false,
        val error: String = "",
    )

    /**
     * The outcome comes from the status code alone. A 2xx result gives ok, 409 gives duplicated,
     * and any other code, for example 500, gives error "Error 500".
     */
    fun associateTag(epc: String, itemId: String): AssociateResult {
        val url = "${baseUrlProvider()}/api/v1/tags"
        val body = gson.toJson(mapOf("epc" to epc, "item_id" to itemId)).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url(url).post(body)
            .apply {
                addHeader("X-Bridge-Api-Key", apiKeyProvider())
                val t = tokenProvider()
                if (t != null) addHeader("Authorization", "Bearer $t")
            }
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                when {
                    resp.isSuccessful -> AssociateResult(ok = true)
                    resp.code == 409 -> AssociateResult(ok = false, duplicated = true)
                    else -> AssociateResult(ok = false, error = "Error ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // If the exception has no message, the fixed text "Error de red" is used instead, so
            // error is never empty after a failure.
            AssociateResult(ok = false, error = e.message ?: "Error de red")
        }
    }

    /**
     * Only the first page of at most 10 matches is requested. The query is form-encoded, so "red
     * shirt" is sent as q=red+shirt.
     */
    fun searchItems(q: String): List<Item> {
        val url = "${baseUrlProvider()}/api/v1/items/paginated" +
            "?page=1&page_size=10&q=${URLEncoder.encode(q, "UTF-8")}"
        val req = Request.Builder().url(url).get()
            .apply {
                addHeader("X-Bridge-Api-Key", apiKeyProvider())
                val t = tokenProvider()
                if (t != null) addHeader("Authorization", "Bearer $t")
            }
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val text = resp.body?.string() ?: return emptyList()
                // The response must be a JSON object with an items array. Only that list is
                // returned and any paging fields are ignored.
                gson.fromJson(text, SearchResponse::class.java).items
            }
        } catch (e: Exception) {
            e.printStackTrace(); emptyList()
        }
    }

    fun listTemplates(): List<TemplateBrief> {
        // Only templates matching active=true are requested, and there are no paging parameters.
        val url = "${baseUrlProvider()}/api/v1/label-templates?active=true"
        val req = Request.Builder().url(url).get()
            .apply {
                addHeader("X-Bridge-Api-Key", apiKeyProvider())
                val t = tokenProvider()
                if (t != null) addHeader("Authorization", "Bearer $t")
            }
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val text = resp.body?.string() ?: return emptyList()
                gson.fromJson(text, TemplateListResponse::class.java).templates
            }
        } catch (e: Exception) {
            e.printStackTrace(); emptyList()
        }
    }

    /**
     * These private wrappers exist only to unwrap the top-level items and templates keys of the
     * list responses.
     */
    private data class SearchResponse(val items: List<Item>)
    private data class TemplateListResponse(val templates: List<TemplateBrief>)
}
