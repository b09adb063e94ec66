/*
 * Three fixed gift card kinds, with no codes or labels attached.
 */
package com.drarolia.consumer.data;

public enum GiftCardType {
    CASH, ZEELOT, APPOINTMENT
}
