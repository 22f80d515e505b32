package com.calralor.rfidbridge.net

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Cliente HTTP de autenticación contra los endpoints /api/v1/auth del server.
 * Se consulta la API con el usuario/contraseña del operador y se recibe
 * el token de acceso.
 */
class AuthClient(private val baseUrlProvider: () -> String) {

    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { TlsCompat.applyTo(it) }   // ajustes TLS (ver TlsCompat)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun base(): String = baseUrlProvider().trimEnd('/')

    /**
     * POST /auth/login. Éxito si el server responde 2xx; si no, el error se
     * traduce a un mensaje legible.
     */
    fun login(username: String, password: String): AuthResult {
        val body = gson.toJson(LoginRequest(username, password))
            .toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("${base()}/api/v1/auth/login")
            .post(body)
            .build()
        return try {
            http.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val payload = gson.fromJson(resp.body?.string() ?: "", LoginResponse::class.java)
                    AuthResult(
                        success = true,
                        token = payload.accessToken,
                        profile = OperatorProfile(
                            id = payload.id,
                            username = payload.username,
                            fullName = payload.fullName,
                            role = payload.role,
                            mustChangePassword = payload.mustChangePassword,
                        ),
                    )
                } else {
                    AuthResult(success = false, error = "Credenciales inválidas (${resp.code})")
                }
            }
        } catch (e: Throwable) {
            AuthResult(success = false, error = e.message ?: "Error de red")
        }
    }

    /**
     * POST /auth/change-password. Si el server responde 2xx devuelve el
     * perfil que este envía junto con el mismo token.
     */
    fun changePassword(token: String, current: String, replacement: String): AuthResult = try {
        val body = gson.toJson(
            mapOf("current_password" to current, "new_password" to replacement)
        ).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url("${base()}/api/v1/auth/change-password")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        http.newCall(req).execute().use { r ->
            if (r.isSuccessful) {
                AuthResult(success = true, token = token,
                    profile = gson.fromJson(r.body?.string(), OperatorProfile::class.java))
            } else AuthResult(success = false, error = "No se cambió la contraseña (HTTP ${r.code}); comprueba la actual")
        }
    } catch (e: Exception) {
        AuthResult(success = false, error = e.message ?: "Sin conexión")
    }

    /** POST /auth/logout. true si el server respondió 2xx; false en otro caso o sin red. */
    fun logout(token: String): Boolean {
        val request = Request.Builder()
            .url("${base()}/api/v1/auth/logout")
            .header("Authorization", "Bearer $token")
            .post("".toRequestBody(jsonMedia))
            .build()
        return try {
            http.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            false
        }
    }

    /** Perfil del dueño del token. null si inválido o sin red. */
    fun me(token: String): OperatorProfile? = meResult(token).profile

    /**
     * Perfil del token, distinguiendo "sesión revocada" (401/403) de
     * "server caído" o sin red.
     */
    data class MeResult(val profile: OperatorProfile? = null, val unauthorized: Boolean = false)

    fun meResult(token: String): MeResult {
        val req = Request.Builder()
            .url("${base()}/api/v1/auth/me")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return try {
            http.newCall(req).execute().use { r ->
                when {
                    r.isSuccessful ->
                        MeResult(profile = gson.fromJson(r.body?.string() ?: "", OperatorProfile::class.java))
                    r.code == 401 || r.code == 403 -> MeResult(unauthorized = true)
                    else -> MeResult()  // transitorio (5xx/proxy): no trabar
                }
            }
        } catch (e: Throwable) {
            MeResult()              // sin red
        }
    }
}
