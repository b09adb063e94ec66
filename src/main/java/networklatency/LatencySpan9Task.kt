/*
 * Runnable that passes one call's capture to the collector's onDnsEnd, then to setCapture with the
 * fixed value 9.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class LatencySpan9Task(
    private val tracker: NetworkLatencyCollector,
    private val call: Call,
    private val metricCapture: EventTimeMetricCapture
): Runnable {
    override fun run() {
        try {
            tracker.onDnsEnd(call, metricCapture)
            // Skipped when onDnsEnd throws, since both calls share one try block; the error is
            // then only reported.
            tracker.setCapture(call, 9, metricCapture)
        } catch (throwable: Throwable) {
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
