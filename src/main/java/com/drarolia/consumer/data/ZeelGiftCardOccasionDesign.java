/*
 * Holds one design for a gift-card occasion, linked back by gift_card_occasion_id.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelGiftCardOccasionDesign implements Serializable {
    public int id;
    public int gift_card_occasion_id;
    public String name;
    public String image;
}
