/*
 * Holds the login reply: an access token plus the operator's id, names and role, read from
 * snake_case JSON keys.
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String,
    val id: String,
    val username: String,
    @SerializedName("full_name") val fullName: String,
    val role: String,
    @SerializedName("must_change_password") val mustChangePassword: Boolean = false,
)
