package com.calralor.rfidbridge

import com.calralor.rfidbridge.sync.SyncWorker

/**
 * Bitácora del sync de catálogo al [Diag].
 * SyncStatus del SyncWorker → línea de diagnóstico.
 */
internal object CatalogStatusLogger : (SyncWorker.SyncStatus) -> Unit {
    /**
     * Only lastMessage is logged, prefixed "catalog:" so it stands apart from other Diag lines.
     */
    override fun invoke(st: SyncWorker.SyncStatus) { Diag.add("catalog: ${st.lastMessage}") }
}
