/*
 * Records timing points for each call into a fixed 16-slot array and, when the call finishes,
 * turns them into latency fields on that call's tracker. Each listener callback only hands a small
 * task to networkLogExecutor, and that task later writes the capture into the slot for its event.
 * clearCallCaptures queues creation of an empty array, event tasks fill slots while the array
 * exists, and finishCallCaptures queues the step that fills the tracker from networkLogRepository
 * and drops the array. Array access is guarded by synchronized on the Call itself, so work for
 * different calls takes different locks.
 */
package networklatency

import apmnetworklog.LatencyTracker
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper
import networklog.NetworkLogRepository
import networklog.NetworkLogUtils
import okhttp3.Call
import java.util.WeakHashMap

class NetworkLatencyCollector(
    private val networkLogExecutor: (() -> Unit) -> Unit,
    private val networkLatencySpansMapper: Mapper<Array<EventTimeMetricCapture?>, String?>,
    internal val networkLogRepository: NetworkLogRepository
) : NetworkLatencyListener {

    /**
     * Keyed weakly by Call, so an entry disappears once the Call is no longer strongly referenced
     * elsewhere, even if finishCallCaptures never ran. When a call has no entry, setCapture and
     * setCaptureIfEmpty ignore its captures.
     */
    private val captureMap: MutableMap<Call, Array<EventTimeMetricCapture?>> = WeakHashMap()

    /**
     * Replaces any existing array with a new all-null one, so a second call for the same Call
     * discards every capture recorded so far. This is the only place an entry is created.
     */
    private fun initCaptures(call: Call) {
        captureMap[call] = arrayOfNulls(CAPTURE_ARRAY_SIZE)
    }

    /**
     * Returns the backing map itself rather than a copy, so callers see entries as the queued
     * tasks add and remove them.
     */
    fun getCaptureMap(): Map<Call, Array<EventTimeMetricCapture?>> {
        return captureMap
    }

    /**
     * startTime and startNanoTime come from slot 0, or 0 when the call-start capture is missing.
     * endNanoTime is the largest nanoTime in any slot, and the span JSON comes from the mapper,
     * which may be null. Example: slot 0 at nanoTime 100, slot 2 at 350 and slot 15 at 900 give
     * startNanoTime 100 and endNanoTime 900. If the call has no array, the tracker is left
     * untouched.
     */
    private fun populateLatency(tracker: LatencyTracker, call: Call) = synchronized(call) {
        val captures = captureMap[call] ?: return@synchronized
        tracker.startTime = captures[0]?.timeStampMicro ?: 0
        tracker.startNanoTime = captures[0]?.nanoTime ?: 0
        // Empty slots count as 0, so an all-null array yields 0. The array always has 16 slots, so
        // the fallback after maxOfOrNull only applies to an empty array.
        tracker.endNanoTime = captures.maxOfOrNull {
            it?.nanoTime ?: 0L
        } ?: 0L
        tracker.latencySpansJsonString = networkLatencySpansMapper.map(captures)
    }

    // Clears the capture at index and every later one, but only if that slot was already set
    private fun clearFrom(
        captures: Array<EventTimeMetricCapture?>,
        index: Int,
        call: Call
    ) = synchronized(call) {
        // Example: slots 1 to 8 are set and a second DNS start arrives for index 1. Slots 1 to 15
        // are emptied and then only slot 1 is rewritten. A first write to an empty index clears
        // nothing.
        if (captures[index] != null) {
            for (i in index until captures.size) {
                captures[i] = null
            }
        }
    }

    /**
     * Must run after the event tasks for the call. It reads the final captures into the
     * repository's tracker, if one is found, then clears the call's log through NetworkLogUtils,
     * and only then removes and returns the array. If no array exists, the tracker stays unchanged
     * but the log is still cleared.
     */
    private fun removeCaptures(call: Call): Array<EventTimeMetricCapture?>? = synchronized(call) {
        val latencyTracker = networkLogRepository.findTracker(call)
        if (latencyTracker != null) {
            populateLatency(latencyTracker, call)
        }
        NetworkLogUtils.clearLog(networkLogRepository, call)
        return captureMap.remove(call)
    }

    private fun getCaptures(call: Call): Array<EventTimeMetricCapture?>? {
        return captureMap[call]
    }

    /**
     * Used by every intermediate phase event. Writing an index that already holds a capture first
     * wipes that slot and all later ones, so a repeated phase drops the later timings of the
     * earlier attempt. Writing an empty slot leaves later slots alone. Returns null and stores
     * nothing when the call has no array, either before the initialising task has run or after the
     * call was removed.
     */
    internal fun setCapture(
        call: Call,
        index: Int,
        capture: EventTimeMetricCapture?
    ): Array<EventTimeMetricCapture?>? = synchronized(call) {
        val captures = getCaptures(call) ?: return null
        clearFrom(captures, index, call)
        captures[index] = capture
        return captures
    }

    /**
     * First write wins: a later capture for a filled slot is ignored, and no other slot is
     * touched, unlike setCapture.
     */
    private fun setCaptureIfEmpty(
        call: Call,
        index: Int,
        capture: EventTimeMetricCapture?
    ): Array<EventTimeMetricCapture?>? = synchronized(call) {
        val captures = getCaptures(call) ?: return null

        if (captures[index] == null) {
            captures[index] = capture
        }
        return captures
    }

    /**
     * Slot 0 keeps the earliest call start, and populateLatency reads the start fields from it.
     */
    private fun setStartCapture(
        call: Call,
        capture: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        return setCaptureIfEmpty(call, CAPTURE_INDEX_START, capture)
    }

    /**
     * Slot 15 keeps the first call end reported, but a setCapture that overwrites any filled
     * earlier slot clears it again.
     */
    private fun setEndCapture(
        call: Call,
        capture: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        return setCaptureIfEmpty(call, CAPTURE_INDEX_END, capture)
    }

    /**
     * Each callback only passes a task to networkLogExecutor, so that executor decides when, and
     * on which thread, the capture is written.
     */
    override fun onCallStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(CallStartTask(call, eventTimeMetric))
    }

    private inner class CallStartTask(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {

        override fun invoke() {
            setStartCapture(call, eventTimeMetric)
        }
    }


    override fun onDnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan12Task(call, eventTimeMetric))
    }

    private inner class LatencySpan12Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_DNS_START,
                eventTimeMetric
            )
        }
    }

    override fun onDnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan1Task(call, eventTimeMetric))
    }

    private inner class LatencySpan1Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(call, CAPTURE_INDEX_DNS_END, eventTimeMetric)
        }
    }

    /**
     * In the mapper, slot 3 starts the connect span, which ends at slot 4 when TLS started and
     * otherwise at slot 6.
     */
    override fun onConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan5Task(call, eventTimeMetric))
    }

    private inner class LatencySpan5Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_CONNECT_START,
                eventTimeMetric
            )
        }
    }

    /**
     * Slot 4 both ends the connect span and starts the TLS span in the mapper.
     */
    override fun onSecureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan10Task(call, eventTimeMetric))
    }

    private inner class LatencySpan10Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_SECURE_CONNECT_START,
                eventTimeMetric
            )
        }
    }

    override fun onSecureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan7Task(call, eventTimeMetric))
    }

    private inner class LatencySpan7Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_SECURE_CONNECT_END,
                eventTimeMetric
            )
        }
    }

    override fun onConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan9Task(call, eventTimeMetric))
    }

    private inner class LatencySpan9Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_CONNECT_END,
                eventTimeMetric
            )
        }
    }

    override fun onRequestStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan13Task(call, eventTimeMetric))
    }

    private inner class LatencySpan13Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_REQUEST_HEADERS_START,
                eventTimeMetric
            )
        }
    }

    /**
     * Slot 8 ends the upload span when slot 10 is empty, and only then also starts the
     * server-processing span.
     */
    override fun onRequestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(CaptureStartEndTask(call, eventTimeMetric))
    }

    private inner class CaptureStartEndTask(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_REQUEST_HEADERS_END,
                eventTimeMetric
            )
        }
    }

    override fun onRequestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(RequestBodyStartTask(call, eventTimeMetric))
    }

    private inner class RequestBodyStartTask(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_REQUEST_BODY_START,
                eventTimeMetric
            )
        }
    }

    override fun onRequestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan14Task(call, eventTimeMetric))
    }

    private inner class LatencySpan14Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_REQUEST_BODY_END,
                eventTimeMetric
            )
        }
    }

    override fun onResponseStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan11Task(call, eventTimeMetric))
    }

    private inner class LatencySpan11Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_RESPONSE_HEADERS_START,
                eventTimeMetric
            )
        }
    }

    override fun onResponseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan6Task(call, eventTimeMetric))
    }

    private inner class LatencySpan6Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_RESPONSE_HEADERS_END,
                eventTimeMetric
            )
        }
    }

    override fun onResponseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan2Task(call, eventTimeMetric))
    }

    private inner class LatencySpan2Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_RESPONSE_BODY_START,
                eventTimeMetric
            )
        }
    }

    override fun onResponseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan4Task(call, eventTimeMetric))
    }

    private inner class LatencySpan4Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setCapture(
                call,
                CAPTURE_INDEX_RESPONSE_BODY_END,
                eventTimeMetric
            )
        }
    }

    /**
     * Call end goes through first-write-wins setEndCapture, unlike the phase events before it.
     */
    override fun onCallEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(LatencySpan8Task(call, eventTimeMetric))
    }

    private inner class LatencySpan8Task(
        private val call: Call,
        private val eventTimeMetric: EventTimeMetricCapture
    ) : () -> Unit {
        override fun invoke() {
            setEndCapture(call, eventTimeMetric)
        }
    }

    /**
     * Queues creation of a fresh empty array. This must run before the call's event tasks, or
     * their captures are dropped.
     */
    override fun clearCallCaptures(call: Call) {
        networkLogExecutor(FinishSpanTask(call))
    }

    /**
     * Queues the step that writes the tracker and drops the array, so captures queued after it
     * find no array and are ignored.
     */
    override fun finishCallCaptures(call: Call) {
        networkLogExecutor(LatencyEndTask(call))
    }

    private inner class FinishSpanTask(private val call: Call) : () -> Unit {
        override fun invoke() {
            initCaptures(call)
        }
    }

    private inner class LatencyEndTask(private val call: Call) : () -> Unit {
        override fun invoke() {
            removeCaptures(call)
        }
    }

    /**
     * Slot layout of every capture array, in call-phase order. NetworkLatencySpansMapper addresses
     * the same positions with its own constants, so both must change together.
     */
    private companion object {
        const val CAPTURE_ARRAY_SIZE = 16
        const val CAPTURE_INDEX_START = 0
        const val CAPTURE_INDEX_DNS_START = 1
        const val CAPTURE_INDEX_DNS_END = 2
        const val CAPTURE_INDEX_CONNECT_START = 3
        const val CAPTURE_INDEX_SECURE_CONNECT_START = 4
        const val CAPTURE_INDEX_SECURE_CONNECT_END = 5
        const val CAPTURE_INDEX_CONNECT_END = 6
        const val CAPTURE_INDEX_REQUEST_HEADERS_START = 7
        const val CAPTURE_INDEX_REQUEST_HEADERS_END = 8
        const val CAPTURE_INDEX_REQUEST_BODY_START = 9
        const val CAPTURE_INDEX_REQUEST_BODY_END = 10
        const val CAPTURE_INDEX_RESPONSE_HEADERS_START = 11
        const val CAPTURE_INDEX_RESPONSE_HEADERS_END = 12
        const val CAPTURE_INDEX_RESPONSE_BODY_START = 13
        const val CAPTURE_INDEX_RESPONSE_BODY_END = 14
        const val CAPTURE_INDEX_END = 15
    }
}
