/*
 * Appointment with customer, service, therapists, needs, items, pricing and times, which it
 * exposes to pricing code through HasPricing. The package-private scheduled and started times are
 * read through startDate and endDate. setDateTimeZone moves both times into a given zone.
 */
package com.drarolia.consumer.data;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ZeelAppointment implements Serializable, HasPricing {
    public long id;
    public ZeelCustomer customer;
    public ZeelService service;
    /**
     * Package-private: startDate returns scheduled, while started is used only by setDateTimeZone.
     */
    DateTime scheduled;
    DateTime started;
    public String therapist_gender_requested;
    public int length;
    public int extended;
    public List<ZeelIssue> issues = Lists.newArrayList();
    public List<ZeelAppointmentItem> items = Lists.newArrayList();
    public ZeelTherapist therapist;
    public ZeelTherapist requested_therapist;
    public boolean therapist_rated;
    public String notes;
    public ZeelPricing pricing = new ZeelPricing();
    public ZeelTherapistReview therapist_review;

    public DateTime startDate() {
        return scheduled;
    }

    /**
     * Adds length minutes to the scheduled time, so 10:00 with length 60 gives 11:00. extended is
     * not counted, and a null start gives null.
     */
    public DateTime endDate() {
        return startDate() != null ? startDate().plusMinutes(length) : null;
    }

    public String getDurationString() {
        return length + " Minutes";
    }

    /**
     * Throws NullPointerException when service is null.
     */
    public String getServiceName() {
        return service.name;
    }
    public String getNeedsString() {
        List<String> strings = Lists.newArrayList();
        for (ZeelIssue issue : issues) {
            strings.add(issue.name);
        }
        return Joiner.on(", ").join(strings);
    }

    /**
     * Takes the first item's name and cuts everything from the first " Massage", so "Deep Tissue
     * Massage" becomes "Deep Tissue". With no items the result is "".
     */
    public String getTitle() {
        String title = items.size() > 0 ? items.get(0).name : "";
        int indexOfMassage = title.indexOf(" Massage");
        if (indexOfMassage >= 0) {
            title = title.substring(0, indexOfMassage);
        }
        return title;
    }

    /**
     * Returns null when the requested code is missing or unknown.
     */
    public GenderPreference getGenderPreference() {
        return GenderPreference.fromApiString(therapist_gender_requested);
    }


    public static class ZeelAppointmentItem implements Serializable {
        public int id;
        public String name;
    }

    @Override
    public ZeelPricing getPricing() {
        return pricing;
    }

    /**
     * Keeps the same instant and only changes the zone; null times are left as they are.
     */
    public void setDateTimeZone(DateTimeZone dateTimeZone) {
        if (scheduled != null) {
            this.scheduled = scheduled.toDateTime(dateTimeZone);
        }
        if (started != null) {
            this.started = started.toDateTime(dateTimeZone);
        }
    }
}
