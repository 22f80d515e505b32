/*
 * Shows search results by storing them on the activity, toggling an empty message that quotes the
 * query, and refilling the list adapter with one "sku — name" line per item.
 */
package com.calralor.rfidbridge

import android.view.View
import com.calralor.rfidbridge.net.PortalClient

internal class DoSearchTask(
    private val activity: MainActivity,
    private val results: List<PortalClient.ItemBrief>,
    private val query: String,
) {
    fun run() {
        activity.searchResults = results
        activity.binding.sectionSearch.txtSearchEmpty.visibility =
            if (results.isEmpty()) View.VISIBLE else View.GONE
        activity.binding.sectionSearch.txtSearchEmpty.text =
            if (results.isEmpty()) """Sin resultados para "$query".""" else ""
        // Clearing first keeps entries from an earlier search from sitting next to the new ones.
        activity.searchAdapter.clear()
        activity.searchAdapter.addAll(results.map { "${it.sku} — ${it.name}" })
        activity.searchAdapter.notifyDataSetChanged()
    }
}
