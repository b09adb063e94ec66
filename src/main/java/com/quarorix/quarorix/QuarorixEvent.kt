package com.quarorix.quarorix

/**
 * These are the kinds of event passed to QuarorixListener.onQuarorixEvent.
 */
enum class QuarorixEvent {
    OPEN_EXTERNAL_APP,
    LOST_NETWORK,
    DEBUG_LOGS
}
