// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

/**
 * Gets exactly one of a nonce or an error.
 */
public interface CardTokenizeCallback {
    void onResult(CardNonce cardNonce, Exception error);
}
