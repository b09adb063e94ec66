/*
 * Holds a promo code redemption's type, client id and text.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

/**
 * Promo code redemption object.
 */
public class ZeelPromoCodeRedemption implements Serializable {
    public String type;
    public long client_id;
    public String text;
}
