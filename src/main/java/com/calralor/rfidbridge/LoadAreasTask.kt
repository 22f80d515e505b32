/*
 * Replaces the activity's area list with the loaded locations; nothing is redrawn here.
 */
package com.calralor.rfidbridge

import com.calralor.rfidbridge.net.PortalClient

internal class LoadAreasTask(
    private val activity: MainActivity,
    private val loaded: List<PortalClient.LocationBrief>,
) {
    fun run() {
        activity.areaList = loaded
    }
}
