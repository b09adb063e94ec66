// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

/**
 * Card details to tokenize. shouldValidate is kept as set; the stand-in gateway checks nothing.
 */
public class Card {
    private String number;
    private String expirationDate;
    private String cvv;
    private boolean shouldValidate = true;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getExpirationDate() { return expirationDate; }
    public void setExpirationDate(String expirationDate) { this.expirationDate = expirationDate; }

    public String getCvv() { return cvv; }
    public void setCvv(String cvv) { this.cvv = cvv; }

    public boolean getShouldValidate() { return shouldValidate; }
    public void setShouldValidate(boolean shouldValidate) { this.shouldValidate = shouldValidate; }
}
