package com.calralor.rfidbridge.net

/** Cuerpo de POST /auth/login (AuthClient.login). */
data class LoginRequest(
    val username: String,
    val password: String,
)
