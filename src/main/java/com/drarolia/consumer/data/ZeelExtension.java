/*
 * Holds the total price component of an extension.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelExtension implements Serializable {
    public PriceComponent total;
}
