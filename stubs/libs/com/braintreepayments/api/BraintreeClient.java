// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

import android.content.Context;

/**
 * The client the other Braintree classes are built from: holds the context and the client token.
 */
public class BraintreeClient {
    final Context context;
    final String authorization;

    /**
     * Only keeps both values; nothing here reaches Braintree's servers, as the real client does.
     */
    public BraintreeClient(Context context, String authorization) {
        this.context = context;
        this.authorization = authorization;
    }
}
