// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

/**
 * The one-time payment method nonce an approved tokenize returns.
 */
public class CardNonce {
    private final String string;

    CardNonce(String string) {
        this.string = string;
    }

    public String getString() { return string; }
}
