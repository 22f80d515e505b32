package com.calralor.rfidbridge.print

/**
 * Pure, Android-free (no `android.bluetooth.BluetoothDevice`) logic for picking which
 * Bluetooth printer to remember/auto-connect.
 */
object PrinterPicker {

    /**
     * Heuristic guess at whether a Bluetooth device name looks like a printer.
     */
    fun looksLikePrinter(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // These are substring checks, so "tsc" matches anywhere, as in "MY-TSC01".
        val n = name.lowercase()
        return "printer" in n || "print" in n || "chainway" in n ||
            "zebra" in n || "tsc" in n || "label" in n
    }

    /**
     * Which of [paired] (printer MAC addresses) matches the saved [remembered] MAC.
     * Returns null when there is no remembered MAC or the remembered printer is no longer
     * paired. Matching is case-insensitive, tolerating MAC-casing differences.
     */
    fun rememberedMac(remembered: String?, paired: Collection<String>): String? {
        // A null, empty or blank saved value means nothing is remembered. Only the saved value is
        // trimmed.
        val saved = remembered?.trim().orEmpty()
        if (saved.isEmpty()) return null
        // Returns the paired entry's casing: a saved "aa:bb:…" yields "AA:BB:…".
        return paired.firstOrNull { it.equals(saved, ignoreCase = true) }
    }
}
