package com.calralor.rfidbridge.reader

/**
 * Normalizador y **clasificador** de valores leídos.
 *
 * Un valor leído como "EPC" puede ser en realidad el código de barras del artículo. Un GTIN es
 * validable por su dígito de control; un Chip ID no.
 */
object EpcFormat {

    enum class Kind { PRODUCT_BARCODE, CHIP_ID, UNKNOWN }

    /** Tamaños reales de GTIN: EAN-8/UPC-E, UPC-A/EAN-13 y GTIN-14. */
    private val GTIN_LENGTHS = setOf(8, 12, 13, 14)

    /** Códigos de barras unidimensionales: nunca etiqueta RFID. */
    private val ONE_D_SYMBOLOGIES = setOf(
        "EAN13", "EAN8", "EAN-13", "EAN-8",
        "UPCA", "UPCE", "UPC-A", "UPC-E",
        "ITF", "ITF14", "ITF-14", "INTERLEAVED2OF5", "INTERLEAVED 2 OF 5",
        "CODE128", "CODE-128", "CODE39", "CODE-39", "CODE93",
        "CODABAR", "CODE11", "MSI",
        "GS1-128", "GS1128", "DATABAR", "RSS",
    )

    /**
     * Reduce el valor a mayúsculas sin espacios, dos puntos ni guiones, y quita el prefijo `0x`.
     */
    fun normalize(raw: String): String =
        raw.trim()
            .replace(" ", "")
            .replace(":", "")
            .replace("-", "")
            .uppercase()
            .removePrefix("0X")

    /**
     * Indica si una cadena numérica de longitud GTIN lleva un dígito de control válido.
     */
    fun looksLikeGtin(raw: String): Boolean {
        val code = raw.trim()
        if (code.length !in GTIN_LENGTHS || !code.all { it.isDigit() }) return false
        // For example 4006381333931: body 400638133393 gives sum 89 and check digit 1, which
        // matches.
        return gtinCheckDigit(code.dropLast(1)) == code.last().digitToInt()
    }

    /**
     * Algoritmo GS1 mod-10: desde el dígito de control hacia la izquierda, alternan pesos 3 y 1.
     */
    private fun gtinCheckDigit(body: String): Int {
        var sum = 0
        // Weights are anchored at the right, so leading zeros do not change the result for any
        // length.
        var weightThree = true // El dígito más a la derecha del cuerpo lleva peso 3.
        for (ch in body.reversed()) {
            sum += ch.digitToInt() * if (weightThree) 3 else 1
            weightThree = !weightThree
        }
        // The outer modulo turns 10 into 0 when the sum is a multiple of 10.
        return (10 - sum % 10) % 10
    }

    /**
     * Clasifica:
     * - GTIN verificable: código de barras.
     * - código 1D sin dígito de control válido: desconocido para no asumir errores.
     * - hexadecimal de longitud par entre 8 y 32 caracteres: Chip ID.
     * - cualquier otra cosa: desconocido.
     */
    fun classify(value: String, symbology: String? = null): Kind {
        // Underscores are dropped, so "EAN_13" matches "EAN13".
        val sym = symbology?.uppercase()?.replace("_", "")?.trim()
        val metadataSaysProduct = sym != null && sym in ONE_D_SYMBOLOGIES
        // A valid GTIN counts as a product code whatever symbology is reported.
        if (looksLikeGtin(value)) return Kind.PRODUCT_BARCODE
        // A 1D symbology without a valid check digit is never taken as a Chip ID, even if it is
        // hex.
        if (metadataSaysProduct) return Kind.UNKNOWN

        val withoutPrefix = normalize(value)
        // For example "e2:00:34:12" normalizes to "E2003412", which is 8 even hex characters and
        // counts as a Chip ID.
        val isHexChipId = withoutPrefix.length in 8..32 &&
            withoutPrefix.length % 2 == 0 &&
            withoutPrefix.all { it.isDigit() || it in 'A'..'F' }
        return if (isHexChipId) Kind.CHIP_ID else Kind.UNKNOWN
    }

    /** Mensaje para cuando se lee un código de barras en vez de una etiqueta RFID. */
    const val GTIN_MESSAGE =
        "Eso es un código de producto (código de barras), no una etiqueta RFID. " +
            "Usa el gatillo RFID para leer la etiqueta."
}
