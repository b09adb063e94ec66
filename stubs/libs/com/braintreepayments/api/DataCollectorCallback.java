// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

/**
 * Gets the device data string, or an error.
 */
public interface DataCollectorCallback {
    void onResult(String deviceData, Exception error);
}
