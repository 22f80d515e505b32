package com.calralor.rfidbridge.reader

/** Una lectura emitida por cualquier [ReaderAdapter]. No depende del SDK. */
data class TagRead(
    val epc: String,
    val rssi: Int? = null,
    val antenna: Int? = null,
    val readAtMillis: Long = System.currentTimeMillis(),
    /** Identificador de la lectura: EPC, instante y un sufijo aleatorio. */
    val ingestId: String = "${epc}_${readAtMillis}_${(0..9999).random()}"
)
