/*
 * Notified after each tracker request that gets an HTTP response.
 */
package com.quarorix.quarorix

interface TrackerManagerListener {
    fun onRefreshTriggers()
}
