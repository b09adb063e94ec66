/*
 * Holds an invitation code with the price amounts given and received.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelInvitation implements Serializable {
    public PriceComponent give;
    public PriceComponent get;
    public String code;

}
