package com.drarolia.consumer.data;

import java.io.Serializable;

/**
 * Represent pricing section structure in JACK's JSON response.
 */
public class ZeelPriceCard implements Serializable {
    /**
     * Plain holder for a pricing section; all fields may be null.
     */
    public String title;
    public String sub_title;
    public String price_info;
    public String text;
}
