// Stand-in for Instabug APM's EventTimeMetricCapture (instabug-apm): one moment, monotonic and wall clock; Java getters, so Kotlin reads them as properties.
package com.instabug.apm.model;

public class EventTimeMetricCapture {
    private final long nanoTime = System.nanoTime();
    private final long timeStampMillis = System.currentTimeMillis();

    public long getNanoTime() {
        return nanoTime;
    }

    public long getMicroTime() {
        return nanoTime / 1000;
    }

    public long getTimeStampMicro() {
        return timeStampMillis * 1000;
    }
}
