/*
 * Runnable that calls startLog for one call on the collector's networkLogRepository, then clears
 * that call's captures on the collector.
 */
package networklatency

import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class FinishSpanTask(
    private val tracker: NetworkLatencyCollector,
    private val call: Call
): Runnable {
    override fun run() {
        try {
            tracker.networkLogRepository.startLog(call)
            // Not reached when startLog throws; the error is then only reported.
            tracker.clearCallCaptures(call)
        } catch (throwable: Throwable) {
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
