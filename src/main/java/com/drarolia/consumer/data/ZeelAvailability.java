/*
 * Availability window with start and end times, the metro areas it covers, and a set of filter
 * options. Helper methods read out the metro area names and ids. hasCoordinates checks the
 * nullable lat and lon in options.
 */
package com.drarolia.consumer.data;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class ZeelAvailability implements Serializable {

    public int id;
    public DateTime start;
    public DateTime end;

    public List<ZeelMetroArea> metrogroups = Lists.newArrayList();
    public ZeelAvailabilityOptions options = new ZeelAvailabilityOptions();

    /**
     * Filter flags and position. lat and lon are boxed, so a missing coordinate stays null rather
     * than 0.
     */
    public static class ZeelAvailabilityOptions implements Serializable {
        public boolean dogs;
        public boolean cats;
        public boolean other_pets;
        public Double lat;
        public Double lon;
        public int near_me;

        public boolean has_car;
        public boolean table;
        public boolean swedish;
        public boolean deep_tissue;
    }


    public String type;

    /**
     * Joins area names in list order, so two areas give "A, B" and no areas give "".
     */
    public String getServiceArea() {
        return Joiner.on(", ").join(getMetrogroupNames());
    }



    public List<String> getMetrogroupNames() {
        List<String> names = Lists.newArrayList();
        for (ZeelMetroArea area : metrogroups) {
            names.add(area.name);
        }
        return names;
    }


    /**
     * Ids as strings in first-seen order; the linked set drops duplicates.
     */
    public Set<String> getMetrogroupIds() {
        Set<String> ids = Sets.newLinkedHashSet();
        for (ZeelMetroArea area : metrogroups) {
            ids.add(area.id + "");
        }
        return ids;
    }

    /**
     * Both coordinates must be set; a single one is not enough.
     */
    public boolean hasCoordinates() {
        return options.lat != null && options.lon != null;
    }
}
