/*
 * Lifecycle of a per-call log, keyed by the Call; NetworkLogRepository implements it by
 * delegation, and getLog returns null when the call has no log.
 */
package networklog

import model.NetworkLogView
import okhttp3.Call

/**
 * Keeps one network log per [Call]: every startLog is matched by an end, and the last end finishes the log.
 */
interface CallLogger {
    fun startLog(call: Call): NetworkLogView
    fun getLog(call: Call): NetworkLogView?
    fun end(call: Call, exception: Exception?)
}
