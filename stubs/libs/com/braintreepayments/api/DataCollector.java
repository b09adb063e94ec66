// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

import android.content.Context;

import java.util.UUID;

/**
 * Collects device data for fraud checks: a JSON string with a fresh correlation id, as the real
 * SDK returns, e.g. {"correlation_id":"5f0c..."}.
 */
public class DataCollector {
    private final BraintreeClient braintreeClient;

    public DataCollector(BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    /**
     * Gathers nothing from the device and answers at once; only the correlation id varies.
     */
    public void collectDeviceData(Context context, DataCollectorCallback callback) {
        String correlationId = UUID.randomUUID().toString().replace("-", "");
        callback.onResult("{\"correlation_id\":\"" + correlationId + "\"}", null);
    }
}
