/*
 * Runnable that records one capture for a call through the collector's setCapture, using the fixed
 * value 2.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class LatencySpan2Task(
    private val tracker: NetworkLatencyCollector,
    private val call: Call,
    private val metricCapture: EventTimeMetricCapture
): Runnable {
    override fun run() {
        try {
            tracker.setCapture(call, 2, metricCapture)
        } catch (throwable: Throwable) {
            // Any Throwable, Errors included, is reported as non-fatal and not rethrown, so
            // nothing escapes run.
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
