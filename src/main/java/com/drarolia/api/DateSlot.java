/*
 * One day of times parsed from an availability reply, with helpers that move every slot into a
 * time zone and drop blocked slots.
 */
package com.drarolia.api;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DateSlot implements Serializable {
    public String date_formated_short;
    public String date_formatted;
    public String date;
    public List<TimeSlot> times = Lists.newArrayList();

    public void setDateTimeZone(DateTimeZone dateTimeZone) {
        for (TimeSlot slot : times) {
            slot.setDateTimeZone(dateTimeZone);
        }
    }

    /**
     * Builds a new list instead of removing while iterating, which would throw
     * ConcurrentModificationException, and keeps the unblocked slots in their original order.
     */
    public void filterBlocked() {
        List<TimeSlot> tempTimes = Lists.newArrayList();
        for (TimeSlot slot : times) {
            if (slot.blocked == false) {
                tempTimes.add(slot);
            }
        }

        times = tempTimes;
    }

    public LocalDate getLocalDate(){

        return new LocalDate(date);
    }
}
