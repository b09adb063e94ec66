/*
 * Bookable interval held as two Joda DateTimes plus a blocked flag.
 */
package com.drarolia.api;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeSlot implements Serializable {
    public int id;
    public DateTime start;
    public DateTime end;
    public boolean blocked;

    /**
     * Keeps the same instant and changes only the zone, e.g. 15:00 UTC becomes 10:00 at UTC-5.
     * start and end must be non-null or this throws NullPointerException.
     */
    public void setDateTimeZone(DateTimeZone dateTimeZone) {
        start = start.toDateTime(dateTimeZone);
        end = end.toDateTime(dateTimeZone);
    }
}
