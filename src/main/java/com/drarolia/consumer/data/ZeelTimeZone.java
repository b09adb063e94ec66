package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.DateTimeZone;

/**
 * Javabean for time zone in JACK's JSON response.
 */
public class ZeelTimeZone implements Serializable {
    public String zone;

    /**
     * Null zone falls back to the device default zone; an unknown id makes forID throw
     * IllegalArgumentException.
     */
    public DateTimeZone getTimeZone() {
        if (zone == null) {
            return DateTimeZone.getDefault();
        } else {
            return DateTimeZone.forID(zone);
        }
    }
}
