package com.drarolia.consumer.data;

import java.io.Serializable;

/**
 * Transient Javabean object for promo info in JACK's JSON response.
 */
public class ZeelPromo implements Serializable {
    /**
     * Both URLs may be null when the response omits them.
     */
    public String action_url;
    public String image_url;
}
