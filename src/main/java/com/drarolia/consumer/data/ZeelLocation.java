/*
 * Holds a location with its priced products; toString returns the name, which may be null.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ZeelLocation implements Serializable {
    public String name;
    public long id;
    public List<ZeelPricing> products = Lists.newArrayList();

    public String toString() {
        return name;
    }
}
