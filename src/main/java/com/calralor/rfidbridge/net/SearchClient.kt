/*
 * Runs GET lookups for items and tags against a backend and returns each outcome as a SearchResult
 * instead of throwing. Every public method builds its URL from the current base, adds a bearer
 * token when one is set, then hands the request to execute.
 */
package com.calralor.rfidbridge.net

import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente ligero para buscar items/tags en el backend por SKU o EPC.
 * Usa GET /api/v1/search, /api/v1/items/paginated (búsqueda por SKU) y /api/v1/tags?epc=.
 */
class SearchClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String = { "" }
) {
    private val gson = Gson()
    // Connecting waits up to 15 s and reading up to 30 s, and TlsCompat adjusts the builder before
    // build.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply { TlsCompat.applyTo(this) }
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Trailing slashes are trimmed so a base ending in '/' does not produce '//api'.
    private fun base() = baseUrlProvider().trimEnd('/')
    // A blank token leaves the Authorization header off entirely.
    private fun auth(req: Request.Builder): Request.Builder {
        val t = tokenProvider(); if (t.isNotBlank()) req.header("Authorization", "Bearer $t"); return req
    }

    data class SearchResult(val ok: Boolean, val body: String = "", val error: String = "")

    // The query is URL-encoded as UTF-8, so 'a b' is sent as 'a+b'; limit is inserted as is.
    fun search(query: String, limit: Int = 20): SearchResult {
        val req = auth(Request.Builder()
            .url("${base()}/api/v1/search?q=${URLEncoder.encode(query, "UTF-8")}&types=items,tags&limit=$limit").get()
        ).build()
        return execute(req)
    }

    // The SKU is sent as the free-text q of the paginated list with page_size=5, so the body is a
    // page of entries.
    fun getItem(sku: String): SearchResult {
        val req = auth(Request.Builder()
            .url("${base()}/api/v1/items/paginated?q=${URLEncoder.encode(sku, "UTF-8")}&page_size=5")
            .get()
        ).build()
        return execute(req)
    }

    fun getTag(epc: String): SearchResult {
        val req = auth(Request.Builder()
            .url("${base()}/api/v1/tags?epc=${URLEncoder.encode(epc, "UTF-8")}")
            .get()
        ).build()
        return execute(req)
    }

    // Blocks the caller; success yields the body text (empty if absent), a non-2xx status yields
    // 'Error <code>', and any throwable yields its message.
    private fun execute(req: Request): SearchResult {
        return try {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    SearchResult(true, resp.body?.string() ?: "")
                } else {
                    SearchResult(false, error = "Error ${resp.code}")
                }
            }
        } catch (t: Throwable) {
            SearchResult(false, error = t.message ?: "Error de red")
        }
    }
}
