/*
 * Converts one call's 16-slot capture array into a JSON array string of named timing spans, or
 * returns null when no slot is set. Six span builders run in a fixed order. Each takes its start
 * as the first non-null capture from one list of slots and its end from a second list, which
 * always ends with the call-end slot as the fallback. A span with no start is omitted, and a span
 * with no end, or whose end shares its nanoTime with the call-end capture, is flagged as failed.
 * Exceptions are reported as non-fatal, and the spans built so far are still returned.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

class NetworkLatencySpansMapper : Mapper<Array<EventTimeMetricCapture?>, String?> {
    override fun map(from: Array<EventTimeMetricCapture?>): String? = mapToJsonString(from)

    private fun mapToJsonString(from: Array<EventTimeMetricCapture?>): String? {
        // An all-null array, such as one the collector never filled, maps to null rather than to
        // an empty JSON array.
        val isAllCaptureNull = from.all { it == null }
        if (isAllCaptureNull) {
            return null
        }

        val spanJsonArray = JSONArray()
        try {
            // order of calls matters: on error, the spans after the failing one are left out
            addDnsLookupSpan(spanJsonArray, from)
            addConnectSpan(spanJsonArray, from)
            addTlsSpan(spanJsonArray, from)
            addRequestSpan(spanJsonArray, from)
            addServerProcessingSpan(spanJsonArray, from)
            addResponseSpan(spanJsonArray, from)
        } catch (t: Throwable) {
            IBGDiagnostics.reportNonFatal(
                t,
                "Failed to map network latency spans due to an error: " + t.message
            )
        }
        return spanJsonArray.toString()
    }

    /**
     * The DNS span runs from slot 1 to slot 2, or to call end when DNS never finished.
     */
    private fun addDnsLookupSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        return addSpan(
            spanJsonArray,
            captures,
            SPAN_NAME_DNS_LOOKUP,
            intArrayOf(CAPTURE_INDEX_DNS_START),
            intArrayOf(CAPTURE_INDEX_DNS_END, CAPTURE_INDEX_CALL_END)
        )
    }

    /**
     * The connect span ends at TLS start when that is present, so it excludes the TLS handshake.
     * Otherwise it ends at connect end, then at call end.
     */
    private fun addConnectSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        return addSpan(
            spanJsonArray,
            captures,
            SPAN_NAME_CONNECT,
            intArrayOf(CAPTURE_INDEX_CONNECT_START),
            intArrayOf(CAPTURE_INDEX_SECURE_CONNECT_START, CAPTURE_INDEX_CONNECT_END, CAPTURE_INDEX_CALL_END)
        )
    }

    private fun addTlsSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        return addSpan(
            spanJsonArray,
            captures,
            SPAN_NAME_TLS,
            intArrayOf(CAPTURE_INDEX_SECURE_CONNECT_START),
            intArrayOf(CAPTURE_INDEX_SECURE_CONNECT_END, CAPTURE_INDEX_CALL_END)
        )
    }

    /**
     * The upload span ends at body end, else headers end, else call end. When the body started but
     * never ended and the call did end, headers end is skipped. The span then runs to call end and
     * is flagged failed instead of stopping at the headers.
     */
    private fun addRequestSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val hasTimingGap = hasRequestTimingGap(captures)
        val endIndexes = if (hasTimingGap) {
            intArrayOf(CAPTURE_INDEX_CALL_END)
        } else {
            intArrayOf(CAPTURE_INDEX_REQUEST_BODY_END, CAPTURE_INDEX_REQUEST_HEADERS_END, CAPTURE_INDEX_CALL_END)
        }
        return addSpan(spanJsonArray, captures, SPAN_NAME_UPLOAD_REQUEST, intArrayOf(CAPTURE_INDEX_REQUEST_HEADERS_START), endIndexes)
    }

    /**
     * Server processing starts where the upload ended (body end, else headers end) and runs to
     * response headers start or call end. With a request timing gap the start list is empty, so no
     * start is found and the span is omitted.
     */
    private fun addServerProcessingSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val startIndexes = if (hasRequestTimingGap(captures)) {
            intArrayOf()
        } else {
            intArrayOf(CAPTURE_INDEX_REQUEST_BODY_END, CAPTURE_INDEX_REQUEST_HEADERS_END)
        }
        return addSpan(
            spanJsonArray,
            captures,
            SPAN_NAME_SERVER_PROCESSING,
            startIndexes,
            intArrayOf(CAPTURE_INDEX_RESPONSE_HEADERS_START, CAPTURE_INDEX_CALL_END)
        )
    }

    private fun addResponseSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val hasTimingGap = hasResponseTimingGap(captures)
        val endIndexes = if (hasTimingGap) {
            intArrayOf(CAPTURE_INDEX_CALL_END)
        } else {
            intArrayOf(CAPTURE_INDEX_RESPONSE_BODY_END, CAPTURE_INDEX_RESPONSE_HEADERS_END, CAPTURE_INDEX_CALL_END)
        }
        return addSpan(spanJsonArray, captures, SPAN_NAME_DOWNLOAD_RESPONSE, intArrayOf(CAPTURE_INDEX_RESPONSE_HEADERS_START), endIndexes)
    }

    /**
     * Returns the same array after adding the span, or null when the span had no start. Callers
     * ignore the result.
     */
    private fun addSpan(
        spanJsonArray: JSONArray,
        captures: Array<EventTimeMetricCapture?>,
        spanName: String,
        startIndexes: IntArray,
        endIndexes: IntArray
    ): JSONArray? {
        val spanJson = buildSpanFromIndexes(captures, spanName, startIndexes, endIndexes) ?: return null
        return spanJsonArray.put(spanJson)
    }

    /**
     * Callers always pass exactly two groups, start slots then end slots, and each group is
     * searched in order.
     */
    private fun buildSpanFromIndexes(
        captures: Array<EventTimeMetricCapture?>,
        spanName: String,
        vararg indexGroups: IntArray
    ): JSONObject? {
        val spanStart = findFirstCapture(captures, indexGroups[0])
        val spanEnd = findFirstCapture(captures, indexGroups[1])
        return buildSpan(captures, spanName, spanStart, spanEnd)
    }

    /**
     * st_mus is the start capture's timeStampMicro, while dur_mus is the difference of the two
     * microTime values. Example: start microTime 1000 and end microTime 1250 give dur_mus 250.
     * With no end capture, dur_mus is 0 and fail is true.
     */
    @Suppress("ReturnCount")
    private fun buildSpan(
        captures: Array<EventTimeMetricCapture?>,
        spanName: String,
        spanStart: EventTimeMetricCapture?,
        spanEnd: EventTimeMetricCapture?
    ): JSONObject? {
        if (spanStart == null) {
            return null
        }
        val spanJson = JSONObject()
        spanJson.put(KEY_NAME, spanName)
        spanJson.put(KEY_START_MICROS, spanStart.timeStampMicro)
        if (spanEnd != null) {
            val durationMicro = spanEnd.microTime - spanStart.microTime
            spanJson.put(KEY_DURATION_MICROS, durationMicro)

            markFailedIfSameEnd(captures, spanEnd, spanJson)
        } else {
            spanJson.put(KEY_DURATION_MICROS, 0)
            spanJson.put(KEY_IS_FAILED, true)
        }
        return spanJson
    }

    private fun findFirstCapture(captures: Array<EventTimeMetricCapture?>, indexes: IntArray): EventTimeMetricCapture? {
        for (index in indexes) {
            val capture = captures[index]
            if (capture != null) {
                return capture
            }
        }
        return null
    }

    /**
     * Both the upload and server-processing builders check this, so they agree on where the upload
     * stopped.
     */
    private fun hasRequestTimingGap(captures: Array<EventTimeMetricCapture?>): Boolean {
        return captures.getOrNull(CAPTURE_INDEX_REQUEST_BODY_START) != null &&
            captures.getOrNull(CAPTURE_INDEX_REQUEST_BODY_END) == null &&
            captures.getOrNull(CAPTURE_INDEX_CALL_END) != null
    }

    private fun hasResponseTimingGap(captures: Array<EventTimeMetricCapture?>): Boolean {
        return captures.getOrNull(CAPTURE_INDEX_RESPONSE_BODY_START) != null &&
            captures.getOrNull(CAPTURE_INDEX_RESPONSE_BODY_END) == null &&
            captures.getOrNull(CAPTURE_INDEX_CALL_END) != null
    }

    private fun markFailedIfSameEnd(
        captures: Array<EventTimeMetricCapture?>,
        spanEnd: EventTimeMetricCapture,
        spanJson: JSONObject
    ): Boolean {
        // True whenever the span fell back to slot 15, and also when another end capture has the
        // same nanoTime. With slot 15 empty, the comparison is false. buildSpan ignores the return
        // value.
        val isSameEnd = spanEnd.nanoTime == captures.getOrNull(CAPTURE_INDEX_CALL_END)?.nanoTime
        if (isSameEnd) {
            spanJson.put(KEY_IS_FAILED, true)
        }
        return isSameEnd
    }

    /**
     * These are the short JSON keys and span names written into the output. The index constants
     * must match the collector's slot layout, where slot 15 is filled on call end.
     */
    private companion object {
        const val KEY_NAME = "n"
        const val KEY_START_MICROS = "st_mus"
        const val KEY_DURATION_MICROS = "dur_mus"
        const val KEY_IS_FAILED = "fail"
        const val SPAN_NAME_DNS_LOOKUP = "dns_lkp"
        const val SPAN_NAME_CONNECT = "cnct_hs"
        const val SPAN_NAME_TLS = "tls"
        const val SPAN_NAME_UPLOAD_REQUEST = "u_rq"
        const val SPAN_NAME_SERVER_PROCESSING = "srv_prc"
        const val SPAN_NAME_DOWNLOAD_RESPONSE = "d_rt"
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
        const val CAPTURE_INDEX_CALL_END = 15
    }
}
