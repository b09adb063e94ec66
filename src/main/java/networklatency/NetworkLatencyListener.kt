/*
 * The methods follow a call's phases in the order they happen, from call start through DNS,
 * connection, request and response to call end. Each is given the Call as its key and an
 * EventTimeMetricCapture of that moment.
 */
package networklatency

import com.instabug.apm.model.EventTimeMetricCapture
import okhttp3.Call

/**
 * Receives a call's OkHttp events, each with the moment it happened. [clearCallCaptures] readies a
 * call for capturing and [finishCallCaptures] ends it.
 */
interface NetworkLatencyListener {
    fun onCallStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onDnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    /**
     * OkHttp reports DNS and connect phases only when it opens a new connection, so for a call on
     * a pooled connection these methods may never be called.
     */
    fun onDnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    /**
     * The secure-connect pair falls between connect start and connect end, and only for TLS
     * connections.
     */
    fun onSecureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onSecureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onRequestStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onRequestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onRequestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onRequestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onResponseStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onResponseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onResponseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onResponseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onCallEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun clearCallCaptures(call: Call)
    fun finishCallCaptures(call: Call)
}
