package com.calralor.rfidbridge.reader

object SunmiScanAuth {

    /** UIDs por debajo de este valor son del sistema. */
    const val FIRST_APPLICATION_UID = 10000

    /** Paquetes del servicio de escaneo SUNMI aceptados como emisores. */
    val trustedPackages = setOf(
        "com.sunmi.scanner",
        "com.sunmi.sunmiqrcodescanner",
        "com.sunmi.codescanner"
    )

    fun accept(senderPackage: String?, senderUid: Int): Boolean {
        // UIDs from 0 to 9999 pass whatever the package. A negative UID falls through to the
        // package check, and null or blank packages fail it.
        if (senderUid in 0 until FIRST_APPLICATION_UID) return true
        val pkg = senderPackage?.trim().orEmpty()
        return pkg in trustedPackages
    }
}
