/*
 * Batch reply with accepted reads, a rejected count, and a nullable list of rejections.
 */
package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

data class ReadsBatchResponse(
    val accepted: List<ReadAccepted> = emptyList(),
    @SerializedName("rejected_count") val rejectedCount: Int = 0,
    val rejected: List<ReadRejected>? = null
)
