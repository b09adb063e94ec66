/*
 * Holds only string constants naming feature flags: three for application features and two for
 * Braintree payment processing and vault use.
 */
package com.drarolia.consumer;

public class FeatureFlags {
    // Application feature flags
    public static final String CAN_CHAT_WITH_THERAPISTS = "chat_with_therapists";
    public static final String CAN_VIEW_THERAPISTS_AVAILABILITY = "therapist_availability";
    public static final String ENTER_PROMO_CODE_AT_CHECKOUT = "promo_code_at_checkout";

    public static final String BRAINTREE_PROCESSING_ENABLED = "braintree_processing_enabled";

    public static final String BRAINTREE_VAULT_ENABLED = "use_braintree_payments";
}
