package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Javabean for promotions in JACK's JSON response.
 */
public class ZeelPromotion implements Serializable {
    /**
     * Delivered and opened times stay null until the server reports them.
     */
    public long id;
    public DateTime dt_delivered;
    public DateTime dt_opened;
    public String action_url;
    public String image_url;
}
