/*
 * Runnable that asks the collector to finish the captures held for one call, on whatever thread
 * runs it.
 */
package networklatency

import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call

internal class LatencyEndTask(
    private val tracker: NetworkLatencyCollector,
    private val call: Call
): Runnable {

    override fun run() {
        try {
            tracker.finishCallCaptures(call)
        } catch (throwable: Throwable) {
            // Any Throwable is reported as non-fatal and swallowed.
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Error occurred while capturing network latency spans: ${throwable.message}"
            )
        }
    }
}
