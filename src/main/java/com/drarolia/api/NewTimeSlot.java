package com.drarolia.api;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Time slot whose start and end arrive as [hour, minute] lists while its date is set separately;
 * the two are combined into Joda DateTimes in the default zone.
 */
public class NewTimeSlot implements Serializable {
    public int id;
    public int year;
    public int month;
    public int day;
    public List<Integer> start;
    public List<Integer> end;
    public boolean blocked;
    public List<Integer> price_modification_ids;

    public void setYearMonthDay(int year, int month, int day){
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setDateTimeZone(DateTimeZone dateTimeZone) {
    }

    /**
     * year, month and day default to 0 and Joda rejects month 0, so start() and end() throw unless
     * the date was set first.
     */
    public DateTime start(){
        return new DateTime(year, month, day, start.get(0), start.get(1));
    }

    /**
     * Minutes since midnight of the start, e.g. start [14, 30] gives 14*60+30 = 870.
     */
    public int inMinutes(){
        return start.get(0) * 60 + start.get(1);
    }

    public DateTime end(){
        return new DateTime(year, month, day, end.get(0), end.get(1));
    }
}
