/*
 * Holds one finished call's latency as plain mutable fields, which stay zero or null until the
 * collector fills them in.
 */
package apmnetworklog

/**
 * A call's latency as the collector leaves it when the call finishes: wall-clock start (micros),
 * monotonic start and end (nanos), and the spans as a JSON array string (null if nothing was captured).
 */
class LatencyTracker {
    var startTime: Long = 0
    var startNanoTime: Long = 0
    var endNanoTime: Long = 0
    var latencySpansJsonString: String? = null
}
