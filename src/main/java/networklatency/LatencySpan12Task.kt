/*
 * Runnable that records one capture for a call by passing it to the collector's setCapture with
 * the fixed value 12 as the second argument.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class LatencySpan12Task(
    private val tracker: NetworkLatencyCollector,
    private val call: Call,
    private val metricCapture: EventTimeMetricCapture
): Runnable {
    override fun run() {
        try {
            tracker.setCapture(
                call,
                12,
                metricCapture
            )
        } catch (throwable: Throwable) {
            // Errors as well as exceptions are caught here, reported as non-fatal and not
            // rethrown, so nothing escapes run.
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
