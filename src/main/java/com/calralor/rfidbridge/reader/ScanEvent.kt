package com.calralor.rfidbridge.reader

/**
 * Una lectura ya decodificada, como texto. Cada adaptador convierte su
 * broadcast propietario a este mismo formato.
 *
 * [symbology] es informativo y puede faltar.
 */
data class ScanEvent(
    val value: String,
    val symbology: String? = null,
    val source: Source = Source.IMAGER,
    val scannedAtMillis: Long = System.currentTimeMillis(),
) {
    /** El valor sin espacios ni saltos de línea en los extremos. */
    val clean: String get() = value.trim().trim('\n', '\r')

    /** De dónde salió la lectura. */
    enum class Source { IMAGER, WEDGE, MANUAL }
}
