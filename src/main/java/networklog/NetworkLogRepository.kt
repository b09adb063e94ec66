package networklog

import apmnetworklog.LatencyTracker
import com.instabug.apm.sanitization.Sanitizer
import okhttp3.Call

/**
 * The network logs of the calls in flight, one per [Call], with their latency trackers.
 */
class NetworkLogRepository(
    sanitizerProvider: () -> Sanitizer
) : CallLogger by CallLogTracker(sanitizerProvider) {

    // Null when no log was started for the call, or it is already finished
    fun findTracker(call: Call): LatencyTracker? = getLog(call)?.latencyTracker
}
