/*
 * Holds a gift product with its id, name, locations and a custom-price flag; locations start
 * empty.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ZeelGift implements Serializable {
    public long id;
    public String name;
    public List<ZeelLocation> locations = Lists.newArrayList();
    public boolean custom_price;

}
