/*
 * Holds a cancellation fee, a message fee and two flags. The Double fees may be null.
 * isCoveredByCredit only reads client_credit_covers_all.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class CancellationFee implements Serializable {
    public Double fee;
    public Double message_fee;
    public boolean full;
    public boolean client_credit_covers_all;

    public boolean isCoveredByCredit() {
        return client_credit_covers_all;
    }
}
