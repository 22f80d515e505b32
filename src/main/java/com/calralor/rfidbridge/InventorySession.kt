/*
 * Holds one named inventory run: its metadata, an open/paused status string, a mutable list of
 * reads, and counts and duration recomputed on every access.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.ReadItem
import java.util.UUID

/** Sesión de inventario: agrupa un conjunto de lecturas con nombre. */
data class InventorySession(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,
    val siteId: String? = null,
    val locationId: String? = null,
    val operatorId: String? = null,
    val operatorName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var closedAt: Long? = null,
    var status: String = "open",      // "open" | "paused" | ...
    val reads: MutableList<ReadItem> = mutableListOf(),
    // EPCs esperados en esta sesión.
    val expectedItems: List<String> = emptyList(),
) {
    val isOpen: Boolean get() = status == "open"
    val isPaused: Boolean get() = status == "paused"
    val readCount: Int get() = reads.size
    /**
     * Counts distinct tagEpc values exactly as stored, so three reads of one tag give readCount 3
     * but uniqueCount 1.
     */
    val uniqueCount: Int get() = reads.map { it.tagEpc }.toSet().size
    /**
     * While closedAt is null, the duration keeps growing with the clock.
     */
    val durationMs: Long get() = (closedAt ?: System.currentTimeMillis()) - createdAt
}
