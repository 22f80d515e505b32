/*
 * Describes an operator's identity, display name and role, with snake_case JSON keys mapped
 * through Gson annotations.
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

data class OperatorProfile(
    val id: String,
    val username: String,
    @SerializedName("full_name") val fullName: String,
    val role: String,
    @SerializedName("must_change_password") val mustChangePassword: Boolean = false,
)
