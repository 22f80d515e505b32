/*
 * Carries a reader's heartbeat as a JSON body, with Gson mapping the camelCase properties to the
 * snake_case keys named in each SerializedName annotation.
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

/**
 * Only readerId is required; deviceType defaults to handheld and every other field defaults to
 * null.
 */
data class HeartbeatRequest(
    @SerializedName("reader_id") val readerId: String,
    val name: String? = null,
    @SerializedName("device_type") val deviceType: String? = "handheld",
    val location: String? = null,
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("signal_dbm") val signalDbm: Int? = null,
    val firmware: String? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Int? = null,
    val antennas: List<Int>? = null,
    val metadata: Map<String, String>? = null,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
)
