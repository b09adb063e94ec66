/*
 * Reports whether the app can show notifications: on API 24 and above it checks the app-wide
 * switch and, from API 26, every channel's importance, while older releases always report true.
 */
package com.drarolia.consumer.util

import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationUtils {

    companion object {
        fun areNotificationsEnabled(ctx: Context): Boolean {
            val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 24) {
                if (!notificationManager.areNotificationsEnabled()) {
                    return false
                }
                // One blocked channel is enough, so with two channels where only one has
                // IMPORTANCE_NONE the loop still returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channels = notificationManager.getNotificationChannels()
                    for (channel in channels) {
                        if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                            return false
                        }
                    }
                }
                return true
            } else {
                return true
            }
        }
    }
}
