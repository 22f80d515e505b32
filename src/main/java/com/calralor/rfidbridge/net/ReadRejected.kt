/*
 * One rejected read: its ingest id, a code, and retryability (default true).
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

data class ReadRejected(
    @SerializedName("ingest_id") val ingestId: String?,
    val code: String,
    val retryable: Boolean = true
)
