/*
 * Acknowledges a submitted read by id, with an optional ingest id and duplicate flag.
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

data class ReadAccepted(
    val id: String,
    @SerializedName("ingest_id") val ingestId: String? = null,
    val duplicate: Boolean = false,
)
