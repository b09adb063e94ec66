/*
 * Day of availability whose date arrives as a three-number list, year then month then day, which
 * getDate turns into a Joda LocalDate.
 */
package com.drarolia.api;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

public class NewDateSlot implements Serializable {
    public List<Integer> day;
    public List<NewTimeSlot> times = Lists.newArrayList();
    public List<Integer> price_modification_ids;

    /**
     * day must hold at least three entries or these accessors throw IndexOutOfBoundsException, and
     * Joda rejects an out-of-range month or day.
     */
    public int _year(){
        return day.get(0);
    }
    public int _month(){
        return day.get(1);
    }
    public int _day(){
        return day.get(2);
    }

    public LocalDate getDate(){
        return new LocalDate(_year(), _month(), _day());
    }
    public LocalDate getLocalDate(){
        return getDate();
    }
}
