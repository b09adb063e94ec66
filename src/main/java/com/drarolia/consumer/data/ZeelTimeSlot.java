package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Represent available or reserved time slot in JACK.
 */
public class ZeelTimeSlot implements Serializable {
    public DateTime start;
    public int id;

    public DateTime start() {
        return start;
    }

    /**
     * Every slot is taken to last 30 minutes; throws if start is null.
     */
    public DateTime end() {
        return start.plusMinutes(30);
    }
}
