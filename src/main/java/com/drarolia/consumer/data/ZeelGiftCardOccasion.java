/*
 * Holds a gift-card occasion with a string id and its designs, whose list starts empty rather than
 * null.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ZeelGiftCardOccasion implements Serializable {
    public String id;
    public String name;

    public List<ZeelGiftCardOccasionDesign> gift_card_occasion_designs = Lists.newArrayList();
}
