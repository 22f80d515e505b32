/*
 * Wraps a portal's REST API with blocking OkHttp calls, reading the base URL and bearer token
 * fresh from the given providers on every request. Each public method first validates the base
 * URL, then builds a request through withAuth, executes it synchronously on the calling thread and
 * maps the response into a small result type. The lookup methods (alerts, searchItems, locations,
 * gs1Lookup) turn any failure into an empty list or null. The enroll, credential-check and
 * item-creation methods return result objects that carry a user-facing error text. One Gson
 * instance and one OkHttpClient are shared by all calls.
 */
package com.calralor.rfidbridge.net

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP del portal; la base URL y el token se obtienen de los proveedores.
 * TLS vía [TlsCompat].
 */
class PortalClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    private val gson = Gson()
    /**
     * Built once per PortalClient and reused by every call, with a 15 s connect and 30 s read
     * timeout. TlsCompat.applyTo gets the builder inside also, whose return value is discarded, so
     * it can only take effect by changing that builder before build.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun base(): String? =
        baseUrlProvider().trim().trimEnd('/').takeIf { it.startsWith("http://") || it.startsWith("https://") }

    private fun withAuth(builder: Request.Builder): Request.Builder {
        val token = tokenProvider()
        // A null or blank token leaves the Authorization header off, so the request goes out
        // unauthenticated rather than with an empty Bearer value.
        if (!token.isNullOrBlank()) builder.addHeader("Authorization", "Bearer $token")
        return builder
    }

    data class Gs1Suggested(
        val name: String?, val brand: String?, val category: String?,
        val size: String?, val color: String?,
    )

    /**
     * Snake_case JSON keys map onto these fields through SerializedName. found and validGtin are
     * separate flags in the response.
     */
    data class Gs1Result(
        val gtin: String?,
        @SerializedName("valid_gtin") val validGtin: Boolean,
        val found: Boolean,
        val source: String,
        val suggested: Gs1Suggested?,
        @SerializedName("existing_item_id") val existingItemId: String? = null,
    )

    data class ItemBrief(
        val id: String, val sku: String, val name: String, val barcode: String?,
        val brand: String?, val category: String?, val size: String?, val color: String?,
    )

    data class LocationBrief(val id: String, val name: String,
        @SerializedName("location_type") val locationType: String?)

    data class EnrollResponse(
        @SerializedName("device_id") val deviceId: String,
        @SerializedName("api_key") val apiKey: String?,
        @SerializedName("reader_id") val readerId: String,
        val location: String?,
        val created: Boolean = false,
    )

    /** Resultado de enrolar: éxito (response != null), bloqueo explícito (blocked=true) o error (error). */
    data class EnrollResult(val response: EnrollResponse? = null, val blocked: Boolean = false, val error: String = "")

    data class CredentialResponse(@SerializedName("reader_id") val readerId: String)

    data class CredentialResult(val response: CredentialResponse? = null, val error: String = "")

    data class AlertEntry(
        val severity: String,
        val title: String,
        val body: String,
        @SerializedName("created_at") val createdAt: String?,
    )

    /** Alertas del servidor (hasta [limit]). Vacío ante cualquier fallo. */
    fun alerts(limit: Int = 5): List<AlertEntry> {
        val base = base() ?: return emptyList()
        // limit is an Int, so it goes into the query string without encoding.
        val req = withAuth(Request.Builder().url("$base/api/v1/alerts?limit=$limit").get()).build()
        return runCatching {
            // return emptyList() here returns from alerts itself, and use still closes the
            // response on that path.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                val type = object : TypeToken<List<AlertEntry>>() {}.type
                // The TypeToken keeps the List element type that erasure would otherwise lose. A
                // missing body is parsed as "[]", which gives an empty list.
                gson.fromJson<List<AlertEntry>>(r.body?.string() ?: "[]", type)
            }
        }.getOrElse { emptyList() }
    }

    /** Búsqueda de ítems (primera página). Vacío ante cualquier fallo. */
    fun searchItems(query: String, pageSize: Int = 15): List<ItemBrief> {
        val base = base() ?: return emptyList()
        // Form-style encoding, so "red shirt" is sent as q=red+shirt.
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val req = withAuth(Request.Builder()
            .url("$base/api/v1/items/paginated?page=1&page_size=$pageSize&q=$q").get()).build()
        return runCatching {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                // Only the items array of the paginated envelope is kept. page is fixed at 1, so
                // at most pageSize results come back.
                gson.fromJson(r.body?.string() ?: "{}", ItemListResponse::class.java).items
            }
        }.getOrElse { emptyList() }
    }

    private data class ItemListResponse(val items: List<ItemBrief>)

    /** Catálogo de ubicaciones activas (id, name, location_type). Vacío ante cualquier fallo. */
    fun locations(): List<LocationBrief> {
        val base = base() ?: return emptyList()
        /**
         * The request asks for active=true, and the response is read as an envelope holding a
         * locations array.
         */
        val req = withAuth(Request.Builder().url("$base/api/v1/catalogs/locations?active=true").get()).build()
        return runCatching {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                gson.fromJson(r.body?.string() ?: "{}", LocationListResponse::class.java).locations
            }
        }.getOrElse { emptyList() }
    }

    private data class LocationListResponse(val locations: List<LocationBrief>)

    /** Lookup GS1 del código escaneado. null si sin conexión/fallo. */
    fun gs1Lookup(barcode: String): Gs1Result? {
        val base = base() ?: return null
        val bc = java.net.URLEncoder.encode(barcode, "UTF-8")
        val req = withAuth(Request.Builder().url("$base/api/v1/gs1/lookup?barcode=$bc").get()).build()
        /**
         * getOrNull makes a missing base URL, a non-2xx status, a network error and a parse error
         * all look the same to the caller: null.
         */
        return runCatching {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                gson.fromJson(r.body?.string() ?: "{}", Gs1Result::class.java)
            }
        }.getOrNull()
    }

    /** Enrola este equipo en el servidor. */
    fun enroll(deviceId: String, model: String?, appVersion: String?): EnrollResult {
        val base = base() ?: return EnrollResult(error = "Configura la URL del servidor")
        val payload = gson.toJson(mapOf("device_id" to deviceId, "model" to model, "app_version" to appVersion))
        val body = payload.toRequestBody(jsonMedia)
        val req = withAuth(Request.Builder().url("$base/api/v1/devices/enroll").post(body)).build()
        // Any exception, whether from the network or from parsing, becomes an EnrollResult whose
        // error is the exception message, or the generic text when the exception has none.
        return runCatching {
            http.newCall(req).execute().use { r ->
                when {
                    r.isSuccessful ->
                        EnrollResult(response = gson.fromJson(r.body?.string() ?: "{}", EnrollResponse::class.java))
                    // A 403 is split by searching the body text. "device_blocked" gives
                    // blocked=true with an empty error. "password_change_required" gives the
                    // password message. Any other 403 gives the generic no-permission message.
                    r.code == 403 -> {
                        val txt = r.body?.string() ?: ""
                        if (txt.contains("device_blocked")) {
                            EnrollResult(blocked = true)
                        } else {
                            val msg = if (txt.contains("password_change_required"))
                                "Debes cambiar tu contraseña antes de enrolar"
                            else "Sin permiso para enrolar"
                            EnrollResult(error = msg)
                        }
                    }
                    else -> EnrollResult(error = "Error ${r.code} al enrolar")
                }
            }
        }.getOrElse { EnrollResult(error = it.message ?: "Error de red al enrolar") }
    }

    /** Verifica en el servidor la llave guardada de este equipo. */
    fun checkCredentials(deviceId: String, key: String): CredentialResult {
        val base = base() ?: return CredentialResult(error = "Configura la URL del servidor")
        // The try also covers URL encoding and request building, so any Exception in them becomes
        // an error result too.
        return try {
            val did = java.net.URLEncoder.encode(deviceId, "UTF-8")
            // The device key goes in X-Bridge-Api-Key alongside any bearer token added by
            // withAuth. header replaces, rather than appends, an existing header of that name.
            val req = withAuth(Request.Builder()
                .url("$base/api/v1/devices/credentials/check?device_id=$did")
                .header("X-Bridge-Api-Key", key).get()).build()
            http.newCall(req).execute().use { r ->
                if (r.isSuccessful) {
                    CredentialResult(response = gson.fromJson(r.body?.string(), CredentialResponse::class.java))
                } else {
                    // Every non-2xx status is reported with its code, so a 401 reads "... (HTTP
                    // 401)".
                    CredentialResult(error = "Clave o sesión no válidas para este equipo (HTTP ${r.code})")
                }
            }
        } catch (e: Exception) {
            CredentialResult(error = e.message ?: "Sin conexión")
        }
    }

    /**
     * On success ok is true and error stays empty. On failure error carries the message to show.
     */
    data class CreateItemResult(val ok: Boolean, val error: String = "")

    /** Alta rápida de ítem; 409 indica SKU duplicado. */
    fun createItem(sku: String, name: String, barcode: String?): CreateItemResult {
        val base = base() ?: return CreateItemResult(false, "Configura la URL del servidor")
        val payload = gson.toJson(mapOf("sku" to sku, "name" to name, "barcode" to barcode))
        val body = payload.toRequestBody(jsonMedia)
        val req = withAuth(Request.Builder().url("$base/api/v1/items").post(body)).build()
        return runCatching {
            http.newCall(req).execute().use { r ->
                when {
                    r.isSuccessful -> CreateItemResult(true)
                    // Only the status code is read. A 409 is reported as a duplicate SKU, other
                    // failures as "Error <code>", and the body of a successful response is never
                    // parsed.
                    r.code == 409 -> CreateItemResult(false, "El SKU ya existe")
                    else -> CreateItemResult(false, "Error ${r.code}")
                }
            }
        }.getOrElse { CreateItemResult(false, it.message ?: "Error de red") }
    }
}
