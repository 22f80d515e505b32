/*
 * Hands a loaded list of alert entries straight to the activity's alert rendering.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.PortalClient

internal class LoadAlertsTask(
    private val activity: MainActivity,
    private val alerts: List<PortalClient.AlertEntry>,
) {
    fun run() {
        activity.renderAlerts(alerts)
    }
}
