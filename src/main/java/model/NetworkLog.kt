/*
 * Holds one call's latency tracker and error message. insert passes the log through the sanitizer
 * and appends whatever it returns to a list shared by the whole process.
 */
package model

import apmnetworklog.LatencyTracker
import com.instabug.apm.sanitization.Sanitizer
import java.util.Collections

/**
 * One call's network log, shared by every caller logging that call. [insert] finishes it.
 */
class NetworkLog : NetworkLogView {

    override val latencyTracker = LatencyTracker()

    // The message of the exception the call ended with, if any
    var errorMessage: String? = null
        private set

    /**
     * Records the call's error, then stores the sanitized log; a sanitizer returning null drops it.
     */
    fun insert(exception: Exception?, sanitizer: Sanitizer) {
        // A null exception clears any earlier message.
        errorMessage = exception?.message
        sanitizer.sanitize(this)?.let { inserted.add(it) }
    }

    /**
     * synchronizedList makes each add atomic, but iterating the list still needs a lock on the
     * list itself.
     */
    companion object {
        /**
         * Finished logs, in the order they were inserted.
         */
        @JvmField
        val inserted: MutableList<NetworkLog> = Collections.synchronizedList(ArrayList())
    }
}
