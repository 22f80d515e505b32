package com.calralor.rfidbridge.net

/**
 * Resultado de una llamada de autenticación. success=true si la llamada tuvo éxito;
 * en caso de error, el campo [error] describe qué salió mal en español.
 */
data class AuthResult(
    val success: Boolean,
    val token: String = "",
    val profile: OperatorProfile? = null,
    val error: String = "",
)
