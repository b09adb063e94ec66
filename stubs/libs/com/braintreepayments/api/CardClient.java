// Stand-in for Braintree Android SDK v4 (com.braintreepayments.api): a billing service whose servers can't be reached here; it declines unless a test's own call approves.
package com.braintreepayments.api;

/**
 * Tokenizes cards. The stand-in gateway declines every card unless a test has called
 * setApproveForTests(true); an approved card gets a nonce made from its last four digits and
 * expiry, e.g. "stub-nonce-1111-072027".
 */
public class CardClient {
    private static boolean approve = false;

    private final BraintreeClient braintreeClient;

    public CardClient(BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    /** Only tests call this. */
    public static void setApproveForTests(boolean approveCards) {
        approve = approveCards;
    }

    /**
     * Answers at once on the calling thread and checks nothing on the card, where the real client
     * sends it to Braintree's gateway and gets the nonce or error back later.
     */
    public void tokenize(Card card, CardTokenizeCallback callback) {
        if (!approve) {
            callback.onResult(null, new Exception("Card declined"));
            return;
        }
        String number = card.getNumber() == null ? "" : card.getNumber().replaceAll("\\D", "");
        String lastFour = number.length() >= 4 ? number.substring(number.length() - 4) : "none";
        String expiry = card.getExpirationDate() == null ? "" : card.getExpirationDate().replace("/", "");
        callback.onResult(new CardNonce("stub-nonce-" + lastFour + "-" + expiry), null);
    }
}
