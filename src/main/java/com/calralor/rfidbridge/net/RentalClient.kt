package com.calralor.rfidbridge.net

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Cliente de la API rental para el escaneo RFID.
 *
 *   GET  /api/v1/rental/projects?status=...        -> proyectos escaneables
 *   POST /api/v1/rental/projects/{id}/prep/apply-reads
 *   POST /api/v1/rental/projects/{id}/return/apply-reads
 *
 * Ambas POST devuelven el envelope ApplyResult.
 */
class RentalClient(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    private val gson = Gson()
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply { TlsCompat.applyTo(this) }
        .build()

    /**
     * Trimming avoids a double slash when the configured base URL ends with '/'.
     */
    private fun base() = baseUrlProvider().trimEnd('/')

    private fun Request.Builder.withAuth(): Request.Builder {
        addHeader("X-Bridge-Api-Key", apiKeyProvider())
        // A null or blank token omits the Authorization header; the API key header is always sent.
        tokenProvider()?.takeIf { it.isNotBlank() }?.let {
            addHeader("Authorization", "Bearer $it")
        }
        return this
    }

    /** Proyectos en estado confirmed, prepping, out o returned, ordenados por fecha de inicio. */
    fun listScannable(): List<ProjectBrief> {
        val out = mutableListOf<ProjectBrief>()
        // One request per status, each capped at page_size=50 projects.
        for (status in listOf("confirmed", "prepping", "out", "returned")) {
            val req = Request.Builder()
                .url("${base()}/api/v1/rental/projects?status=$status&page_size=50")
                .get().withAuth().build()
            // A network failure throws out of listScannable and drops every status; an HTTP error,
            // blank body or unparseable JSON only skips that status.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                val body = resp.body?.string().orEmpty()
                if (body.isBlank()) return@use
                val parsed = runCatching {
                    gson.fromJson(body, ProjectListResponse::class.java)
                }.getOrNull() ?: return@use
                // Gson puede dejar items a null aunque el tipo no lo admita
                parsed.items?.let { out.addAll(it) }
            }
        }
        // A null startsAt sorts as an empty string, so projects without a start date come first.
        return out.sortedBy { it.startsAt ?: "" }
    }

    /**
     * Aplica las lecturas del proyecto. mode: "return"; cualquier otro valor es "prep".
     * Devuelve el envelope o un motivo de fallo legible.
     */
    fun applyReads(projectId: String, mode: String, after: String?): ApplyOutcome {
        val kind = if (mode == "return") "return" else "prep"
        // A null or blank cursor sends no after parameter.
        val qs = if (after.isNullOrBlank()) "" else "?after=$after"
        val req = Request.Builder()
            .url("${base()}/api/v1/rental/projects/$projectId/$kind/apply-reads$qs")
            .post(ByteArray(0).toRequestBody(null))
            .withAuth().build()
        return try {
            http.newCall(req).execute().use { resp ->
                when {
                    // Checked before isSuccessful so that 401 and 403 become Unauthorized rather
                    // than a generic HTTP failure.
                    resp.code == 401 || resp.code == 403 -> ApplyOutcome.Unauthorized
                    !resp.isSuccessful -> ApplyOutcome.Failed("HTTP ${resp.code}")
                    else -> {
                        val body = resp.body?.string().orEmpty()
                        if (body.isBlank()) ApplyOutcome.Failed("respuesta vacía")
                        else ApplyOutcome.Ok(gson.fromJson(body, ApplyResult::class.java))
                    }
                }
            }
        } catch (e: Throwable) {
            // Catches every Throwable, including JSON parse errors from the Ok branch, so the
            // caller always gets an ApplyOutcome.
            ApplyOutcome.Failed(e.message ?: "sin red")
        }
    }

    /** Modo por defecto segun el estado del proyecto: "return" para out/returned, "prep" para el resto. */
    fun modeFor(status: String): String =
        if (status == "out" || status == "returned") "return" else "prep"

    sealed class ApplyOutcome {
        data class Ok(val result: ApplyResult) : ApplyOutcome()
        data class Failed(val detail: String) : ApplyOutcome()
        data object Unauthorized : ApplyOutcome()
    }

    // --- Contrato ---

    private data class ProjectListResponse(val items: List<ProjectBrief> = emptyList())

    data class ProjectBrief(
        val id: String,
        val reference: String,
        val name: String,
        val status: String,
        @SerializedName("customer_name") val customerName: String? = null,
        @SerializedName("starts_at") val startsAt: String? = null,
    ) {
        /** Linea compacta para listados: "PV-001 · Feria cocina · Acme". */
        fun label(): String = buildString {
            append(reference); append(" · "); append(name)
            // A null or blank customer name leaves only "reference · name".
            customerName?.takeIf { it.isNotBlank() }?.let { append(" · "); append(it) }
        }
    }

    data class ApplyResult(
        val cursor: String? = null,
        val scanned: Int = 0,
        val rejected: List<Map<String, Any?>> = emptyList(),
        val progress: PrepProgress? = null,
        val missing: List<String> = emptyList(),
        val complete: Boolean = false,
    )

    /** Progreso de preparacion del proyecto. */
    data class PrepProgress(
        @SerializedName("total_lines") val totalLines: Int = 0,
        @SerializedName("ready_lines") val readyLines: Int = 0,
        val ready: Boolean = false,
        val lines: List<PrepLine> = emptyList(),
    ) {
        data class PrepLine(
            val sku: String? = null,
            val expected: Int = 0,
            val assigned: Int = 0,
        )

        /** "n/N" unidades asignadas/esperadas para el encabezado del proyecto. */
        fun unitsLabel(): String {
            /**
             * For lines (assigned 2, expected 3) and (1, 1) the label is "3/4"; with no lines it
             * is "0/0".
             */
            val assigned = lines.sumOf { it.assigned }
            val expected = lines.sumOf { it.expected }
            return "$assigned/$expected"
        }
    }
}
