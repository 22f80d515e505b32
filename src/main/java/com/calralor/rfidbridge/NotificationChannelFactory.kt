/*
 * Builds a notification channel from an id, a display name and an importance level.
 */
package com.calralor.rfidbridge

import android.app.NotificationChannel

object NotificationChannelFactory {
    fun create(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)
}
