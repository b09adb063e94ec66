/*
 * Holds the membership's price charts and finds the one flagged as default.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * This class models the fields from Jack server's get_zeelot_membership api.
 */
public class ZeelotMembership implements Serializable {
    public List<ZeelotPriceChart> pricecharts;

    public ZeelotMembership() {
        pricecharts = Lists.newArrayList();
    }

    /**
     * Returns the first chart with isDefault set, or null when no chart is flagged or the list is
     * empty.
     */
    public ZeelotPriceChart getDefaultPriceChart() {
        ZeelotPriceChart defaultChart = null;
        for (ZeelotPriceChart pc : pricecharts) {
            if (pc.isDefault) {
                defaultChart = pc;
                break;
            }
        }
        return defaultChart;
    }
}
