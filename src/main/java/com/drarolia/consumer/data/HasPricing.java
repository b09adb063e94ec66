/*
 * Lets callers get a ZeelPricing from any implementing object, such as ZeelAppointment.
 */
package com.drarolia.consumer.data;

public interface HasPricing {
    ZeelPricing getPricing();
}
