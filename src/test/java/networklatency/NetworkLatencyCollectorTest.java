/*
 * Tests that NetworkLatencyCollector turns OkHttp call events into the start time, end time and
 * named latency spans of the call's LatencyTracker. Each test starts a log for one call in a
 * NetworkLogRepository, feeds events stamped by hand-made time captures, then calls
 * finishCallCaptures and reads the tracker. The collector runs its work inline and the sanitizer
 * returns items unchanged, so the tracker is fully written by the time the assertions run. The
 * cases cover a call whose events all arrive in order, a call with repeated events, and a request
 * body cut off by the end of the call.
 */
package networklatency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import apmnetworklog.LatencyTracker;
import com.instabug.apm.model.EventTimeMetricCapture;
import com.instabug.apm.sanitization.Sanitizer;
import kotlin.Unit;
import networklog.NetworkLogRepository;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;

public class NetworkLatencyCollectorTest {
    /**
     * The sanitizer returns every item unchanged, so the repository stores exactly what the
     * collector produces.
     */
    private final NetworkLogRepository repository = new NetworkLogRepository(() -> new Sanitizer() {
        @Override public <T> T sanitize(T item) { return item; }
    });
    private final NetworkLatencyCollector collector = new NetworkLatencyCollector(
            task -> { task.invoke(); return Unit.INSTANCE; }, new NetworkLatencySpansMapper(), repository);
    /**
     * The call is never executed; it only serves as the key for captures and for the tracker
     * lookup.
     */
    private final Call call = new OkHttpClient().newCall(new Request.Builder().url("http://localhost/").build());
    private LatencyTracker tracker;

    // A capture at the given monotonic time in micros; its wall-clock stamp is 10^9 micros more
    private static EventTimeMetricCapture at(long micros) {
        return new EventTimeMetricCapture() {
            // Nano time is micros times 1000, so at(100) gives the 100_000 ns that the end and
            // start assertions expect.
            @Override public long getNanoTime() { return micros * 1000; }
            @Override public long getMicroTime() { return micros; }
            @Override public long getTimeStampMicro() { return 1_000_000_000L + micros; }
        };
    }

    @Before
    public void startCall() {
        // The tracker is held from the start, because after finishCallCaptures the repository no
        // longer returns it for this call.
        tracker = repository.startLog(call).getLatencyTracker();
        collector.clearCallCaptures(call);
    }

    @Test
    public void eventsInOrderGiveStartEndAndEverySpan() {
        collector.onCallStart(call, at(100));
        collector.onDnsStart(call, at(110));
        collector.onDnsEnd(call, at(120));
        collector.onConnectStart(call, at(130));
        collector.onSecureConnectStart(call, at(140));
        collector.onSecureConnectEnd(call, at(160));
        collector.onConnectEnd(call, at(170));
        collector.onRequestStart(call, at(180));
        collector.onRequestHeadersEnd(call, at(190));
        collector.onResponseStart(call, at(300));
        collector.onResponseHeadersEnd(call, at(310));
        collector.onResponseBodyStart(call, at(320));
        collector.onResponseBodyEnd(call, at(350));
        collector.onCallEnd(call, at(360));
        collector.finishCallCaptures(call);

        // The start time is the wall-clock stamp of onCallStart: 1_000_000_000 + 100.
        assertEquals(1_000_000_100L, tracker.getStartTime());
        assertEquals(100_000L, tracker.getStartNanoTime());
        assertEquals(360_000L, tracker.getEndNanoTime());
        // Each span starts at the wall-clock stamp of its first event. dns runs 110 to 120 (10),
        // the connect handshake runs from 130 to the TLS start at 140 (10), tls runs 140 to 160
        // (20), the request runs 180 to headers end 190 (10), server processing runs 190 to
        // response start 300 (110), and download runs 300 to body end 350 (50).
        assertEquals("[{\"n\":\"dns_lkp\",\"st_mus\":1000000110,\"dur_mus\":10},"
                + "{\"n\":\"cnct_hs\",\"st_mus\":1000000130,\"dur_mus\":10},"
                + "{\"n\":\"tls\",\"st_mus\":1000000140,\"dur_mus\":20},"
                + "{\"n\":\"u_rq\",\"st_mus\":1000000180,\"dur_mus\":10},"
                + "{\"n\":\"srv_prc\",\"st_mus\":1000000190,\"dur_mus\":110},"
                + "{\"n\":\"d_rt\",\"st_mus\":1000000300,\"dur_mus\":50}]", tracker.getLatencySpansJsonString());
        assertNull(repository.findTracker(call));
    }

    @Test
    public void repeatedEventsKeepFirstStartAndEndAndDropTheEarlierAttempt() {
        collector.onCallStart(call, at(100));
        collector.onDnsStart(call, at(110));
        collector.onDnsEnd(call, at(120));
        collector.onConnectStart(call, at(130));
        collector.onConnectEnd(call, at(150));
        collector.onDnsStart(call, at(200));
        collector.onDnsEnd(call, at(205));
        collector.onCallStart(call, at(210));
        collector.onCallEnd(call, at(250));
        collector.onCallEnd(call, at(260));
        collector.finishCallCaptures(call);

        assertEquals(1_000_000_100L, tracker.getStartTime());
        assertEquals(100_000L, tracker.getStartNanoTime());
        assertEquals(250_000L, tracker.getEndNanoTime());
        assertEquals("[{\"n\":\"dns_lkp\",\"st_mus\":1000000200,\"dur_mus\":5}]", tracker.getLatencySpansJsonString());
    }

    @Test
    public void requestBodyCutByCallEndRunsToCallEndAndFails() {
        collector.onCallStart(call, at(100));
        collector.onRequestStart(call, at(150));
        collector.onRequestHeadersEnd(call, at(160));
        collector.onRequestBodyStart(call, at(170));
        collector.onCallEnd(call, at(400));
        collector.finishCallCaptures(call);

        assertEquals(400_000L, tracker.getEndNanoTime());
        assertEquals("[{\"n\":\"u_rq\",\"st_mus\":1000000150,\"dur_mus\":250,\"fail\":true}]",
                tracker.getLatencySpansJsonString());
    }
}
