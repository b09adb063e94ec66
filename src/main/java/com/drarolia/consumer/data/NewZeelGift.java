/*
 * Gift option with an id, a name, a custom-price flag and its locations.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class NewZeelGift implements Serializable {
    public long id;
    public String name;
    public boolean custom_price;
    /**
     * Starts as an empty list, so it can be iterated before any locations are set.
     */
    public List<ZeelGiftLocation> locations = Lists.newArrayList();
}
