package com.calralor.rfidbridge.net

import com.google.gson.annotations.SerializedName

/** Lectura individual; los nombres JSON van en snake_case. */
data class ReadItem(
    @SerializedName("tag_epc") val tagEpc: String,
    val location: String,
    @SerializedName("reader_id") val readerId: String,
    @SerializedName("item_id") val itemId: String? = null,
    val rssi: Int? = null,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("module_context") val moduleContext: String = "bridge",
    @SerializedName("context_ref") val contextRef: String? = null,
    @SerializedName("identifier_kind") val identifierKind: String = "chip",
    val symbology: String? = null,
    @SerializedName("ingest_id") val ingestId: String? = null,
    @SerializedName("operator_id") val operatorId: String? = null
)
