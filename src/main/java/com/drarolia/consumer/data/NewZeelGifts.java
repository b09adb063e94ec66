/*
 * List of gift options that finds entries by fixed numeric ids. Each public getter passes its own
 * constant to one private linear search, so a getter returns null when the list lacks that id.
 */
package com.drarolia.consumer.data;

import java.util.ArrayList;

public class NewZeelGifts extends ArrayList<NewZeelGift> {

    /**
     * These are the ids the getters search for. No constant uses 5, and only the id 3 constant is
     * public.
     */
    private static final long GIFT_SINGLE_MASSAGE = 1;
    private static final long GIFT_COUPLES_MASSAGE = 2;
    public static final long GIFT_ZEELOT = 3;
    private static final long GIFT_AMOUNT = 4;
    private static final long GIFT_PACKAGES = 6;

    public NewZeelGift getZeelotPricing() {
        return getPricingById(GIFT_ZEELOT);
    }

    public NewZeelGift getPackagePricing() {
        return getPricingById(GIFT_PACKAGES);
    }

    public NewZeelGift getCoupleMassagePricing() {
        return getPricingById(GIFT_COUPLES_MASSAGE);
    }

    public NewZeelGift getSingleMassagePricing() {
        return getPricingById(GIFT_SINGLE_MASSAGE);
    }

    public NewZeelGift getAmountPricing() {
        return getPricingById(GIFT_AMOUNT);
    }


    /**
     * Returns the first gift whose id matches, so any later duplicates are ignored. Returns null
     * for an empty list or when nothing matches.
     */
    private NewZeelGift getPricingById(long id) {
        for (NewZeelGift gift : this) {
            if (gift.id == id) {
                return gift;
            }
        }
        return null;
    }
}
