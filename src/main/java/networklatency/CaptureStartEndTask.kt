/*
 * Runnable that hands one OkHttp call and its capture to the collector's onDnsStart, then calls
 * finishCallCaptures for that same call.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class CaptureStartEndTask(
    private val tracker: NetworkLatencyCollector,
    private val call: Call,
    private val metricCapture: EventTimeMetricCapture
): Runnable {

    override fun run() {
        try {
            tracker.onDnsStart(call, metricCapture)
            // Skipped if onDnsStart throws, because both calls share one try block and the error
            // is only reported.
            tracker.finishCallCaptures(call)
        } catch (throwable: Throwable) {
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
