/*
 * A read-only view of a log: it exposes the latency tracker and nothing that finishes the log.
 */
package model

import apmnetworklog.LatencyTracker

/**
 * What the callers logging a call get back: the log's latency tracker, which the latency collector fills.
 */
interface NetworkLogView {
    val latencyTracker: LatencyTracker
}
