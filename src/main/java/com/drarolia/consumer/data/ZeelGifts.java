/*
 * Holds the gift products as a list and finds each known kind by a fixed product id, so each
 * getter returns null when the list lacks that id.
 */
package com.drarolia.consumer.data;

import java.util.ArrayList;

public class ZeelGifts extends ArrayList<ZeelGift> {
    private static final long GIFT_SINGLE_MASSAGE = 1;
    private static final long GIFT_COUPLES_MASSAGE = 2;
    public static final long GIFT_ZEELOT = 3;
    private static final long GIFT_AMOUNT = 4;

    public ZeelGift getZeelotPricing() {
        return getPricingById(GIFT_ZEELOT);
    }

    public ZeelGift getCoupleMassagePricing() {
        return getPricingById(GIFT_COUPLES_MASSAGE);
    }

    public ZeelGift getSingleMassagePricing() {
        return getPricingById(GIFT_SINGLE_MASSAGE);
    }

    public ZeelGift getAmountPricing() {
        return getPricingById(GIFT_AMOUNT);
    }

    /**
     * Linear scan returning the first gift with the id; later duplicates are ignored.
     */
    private ZeelGift getPricingById(long id) {
        for (ZeelGift product : this) {
            if (product.id == id) {
                return product;
            }
        }

        return null;
    }
}
