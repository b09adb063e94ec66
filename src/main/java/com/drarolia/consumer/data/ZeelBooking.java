/*
 * Models one booking as a serializable data object holding its appointments, requested time slots,
 * status flags and pricing, and derives display text and analytics values from them. Most derived
 * values branch on the status flags: an available booking describes itself through the requested
 * slots, while a started or booked one reads the appointments' own start and end times. The
 * timestamp helpers share formatDay, which turns days near today into words, and both
 * getBookingDetails overloads build on a timestamp helper. updateTimeZone pushes the booking's
 * time zone into each appointment, and getAnalyticsProperties gathers booking, client and location
 * values into one immutable map.
 */
package com.drarolia.consumer.data;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ZeelBooking implements Serializable, HasPricing {
    /**
     * Starts as an all-false status; the is* accessors and needsTherapistConfirmation read its
     * flags without a null check.
     */
    public BookingStatus status = new BookingStatus();
    public DateTime created;
    public String uid;

    public ZeelCustomer customer;
    public ZeelAddress location = new ZeelAddress();
    public String category;
    public Integer blasting;
    public List<ZeelAppointment> appointments = Lists.newArrayList();

    // time zone applied to all appointments by updateTimeZone()
    public ZeelTimeZone time;

    // Requested time slots
    public List<ZeelTimeSlot> requested;

    public ZeelClient client;
    public long appointment_id;

    public boolean couples;
    public boolean single;

    /**
     * Starts non-null, yet getAnalyticsProperties still checks it and each of its components for
     * null before reading prices.
     */
    public ZeelPricing pricing = new ZeelPricing();
    public ZeelExtension extension = new ZeelExtension();
    public Object card;

    public List<Object> pending_promotions = Lists.newArrayList();

    public List<ZeelTherapist> prioritized_therapists = Lists.newArrayList();

    /**
     * Returns the earliest non-null appointment start, or null when there are no appointments or
     * none has a start; Ordering.natural() compares DateTime instants, so zones do not change
     * which one wins.
     */
    public DateTime startDate() {
        List<DateTime> start = Lists.newArrayList();
        for (ZeelAppointment appointment : appointments) {
            DateTime dt = appointment.startDate();
            if (dt != null) {
                start.add(dt);
            }
        }
        if (start.isEmpty()) {
            return null;
        }
        return Ordering.natural().min(start);
    }

    /**
     * Falls back to the first appointment when all have a therapist; with an empty list get(0)
     * throws IndexOutOfBoundsException, so callers such as getTimestamp and getAnalyticsProperties
     * need at least one appointment.
     */
    public ZeelAppointment appointment() {
        for (ZeelAppointment appt : appointments) {
            // first appointment without an assigned therapist
            if (appt.therapist == null) {
                return appt;
            }
        }

        return appointments.get(0);
    }

    /**
     * Builds a new list of the appointments that still lack a therapist, keeping their order, or
     * an empty list when all are assigned; the local list shadows the field, which is why the loop
     * reads this.appointments.
     */
    public List<ZeelAppointment> appointmentsForTherapist() {
        List<ZeelAppointment> appointments = Lists.newArrayList();
        for (ZeelAppointment appt : this.appointments) {
            if (appt.therapist == null) {
                appointments.add(appt);
            }
        }
        return appointments;
    }

    /**
     * Linear search by id that returns the first match, or null when no appointment has that id.
     */
    public ZeelAppointment getAppointment(long appointmentId) {
        for (ZeelAppointment appt : appointments) {
            if (appt.id == appointmentId) {
                return appt;
            }
        }

        return null;
    }

    /**
     * Mirror of startDate: the latest non-null appointment end, or null when none exists.
     */
    public DateTime endDate() {
        List<DateTime> end = Lists.newArrayList();
        for (ZeelAppointment appointment : appointments) {
            DateTime dt = appointment.endDate();
            if (dt != null) {
                end.add(dt);
            }
        }
        return end.isEmpty() ? null : Ordering.natural().max(end);
    }

    public List<ZeelTimeSlot> getTimeSlots() {
        return requested;
    }

    public boolean isStarted() {
        return status.started;
    }

    public boolean isBooked() {
        return status.appointment;
    }

    /**
     * Builds a day-and-time label: once the booking is no longer available it shows when the
     * chosen appointment started, otherwise it spans the requested slots, e.g. slots today
     * starting at 2:00PM and ending at 4:30PM give "Today 2PM – 4:30PM".
     */
    public String getTimestamp() {
        String timestamp;
        if (!isAvailable()) {
            ZeelAppointment appt = appointment();
            if (appt.started != null) {
                timestamp = formatDay(appt.started.toLocalDate()) + " " + appt.started.toString("h:mma");
            } else {
                timestamp = "";
            }
        } else {
            if (requested != null && requested.size() > 0) {
                // An empty requested list is treated like a missing one, as in
                // getTimestampStartTimeOnly which checks the size.
                DateTime start = requested.get(0).start;
                timestamp = formatDay(start.toLocalDate()) + " " + start.toString("h:mma");

                if (requested.size() >= 2) {
                    // The range ends at the last slot's end(), not its start, so the label covers
                    // the whole requested window.
                    timestamp += " – " + requested.get(requested.size() - 1).end().toString("h:mma");
                }
            } else {
                timestamp = "";
            }
        }
        // Drops whole-hour minutes, so "2:00PM" becomes "2PM" while "2:30PM" is kept.
        return timestamp.replace(":00", "");
    }

    /**
     * Unlike getTimestamp it branches on started rather than available, and when neither a started
     * appointment nor available requested slots apply it falls back to the earliest appointment
     * start from startDate().
     */
    public String getTimestampStartTimeOnly() {
        String timestamp;
        if (isStarted()) {
            ZeelAppointment appt = appointment();
            if (appt.started != null) {
                timestamp = formatDay(appt.started.toLocalDate()) + " " + appt.started.toString("h:mma");
            } else {
                timestamp = "";
            }
        } else {
            if (status.available && requested != null && requested.size() > 0) {
                DateTime start = requested.get(0).start;
                timestamp = formatDay(start.toLocalDate()) + " " + start.toString("h:mma");

                if (requested.size() >= 2) {
                    timestamp += " – " + requested.get(requested.size() - 1).end().toString("h:mma");
                }
            } else if (startDate() != null) {
                timestamp = formatDay(startDate().toLocalDate()) + " " + startDate().toString("h:mma");
            } else {
                timestamp = "";
            }
        }
        return timestamp.replace(":00", "");
    }

    /**
     * Names the day relative to today in the default time zone: today, the next day and the
     * previous day become words, and any other day falls through to a numeric date.
     */
    private String formatDay(LocalDate day) {
        LocalDate today = new LocalDate();
        if (today.equals(day)) {
            return "Today";
        }

        if (today.plusDays(1).equals(day)) {
            return "Tomorrow";
        }

        if (today.minusDays(1).equals(day)) {
            return "Yesterday";
        }

        // Pattern M/dd/yy leaves the month unpadded but pads the day to two digits and keeps the
        // year's last two digits.
        return day.toString("M/dd/yy");
    }

    /**
     * Returns times only, with no day: a started booking shows its appointment start or an empty
     * string, and an available booking with requested slots shows the first slot start, or
     * first-to-last slot starts joined by a hyphen.
     */
    public String getTimeRange() {
        if (isStarted()) {
            ZeelAppointment appt = appointment();
            if (appt.started != null) {
                return appt.started.toString("h:mma");
            } else {
                return "";
            }
        } else {
            if (status.available && requested != null && requested.size() > 0) {
                DateTime start = requested.get(0).start;
                if (requested.size() < 2) {
                    // just start time
                    return start.toString("h:mma");
                }
                // start of the first slot to start of the last slot
                DateTime end = requested.get(requested.size() - 1).start;
                return start.toString("h:mma") + " - " + end.toString("h:mma");
            }
        }
        // Reached when the booking is neither started nor available with slots; it spans the
        // earliest appointment start to the latest appointment end.
        return startDate().toString("h:mma") + " - " + endDate().toString("h:mma");
    }

    /**
     * Follows the same branches as getTimeRange but returns only one time: the started
     * appointment's start, the first requested slot's start whatever the slot count, or the
     * earliest appointment start.
     */
    public String getStartTime() {
        if (isStarted()) {
            ZeelAppointment appt = appointment();
            if (appt.started != null) {
                return appt.started.toString("h:mma");
            } else {
                return "";
            }
        } else {
            if (status.available && requested != null && requested.size() > 0) {
                DateTime start = requested.get(0).start;
                if (requested.size() >= 2) {
                    DateTime end = requested.get(requested.size() - 1).start;
                    return start.toString("h:mma");
                } else {
                    // just start time
                    return start.toString("h:mma");
                }
            }
        }
        return startDate().toString("h:mma");
    }

    public boolean needsTherapistConfirmation() {
        return status.therapist_has_to_accept;
    }

    public boolean isCouplesBooking() {
        return couples;
    }

    /**
     * A couples booking already holds two appointments, so it counts as back-to-back only above
     * two, while any other booking does above one; four appointments on a couples booking give
     * true, two give false.
     */
    public boolean isBackToBackBooking() {
        if (isCouplesBooking()) {
            return appointments.size() > 2;
        } else {
            return appointments.size() > 1;
        }
    }

    public boolean isSingleMassage() {
        return single;
    }

    public boolean isRatedByTherapist() {
        return status.therapist_rated;
    }

    public boolean isCanceled() {
        return status.canceled;
    }

    public boolean isCharged() {
        return status.charged;
    }

    public boolean isAvailable() {
        return status.available;
    }

    public boolean isCompleted() {
        return status.completed;
    }

    public boolean isTaken() {
        return status.taken;
    }

    public boolean hasSubmitted() {
        return status.submitted;
    }

    /**
     * Single bookings show duration and service on two lines from appointment(); couples and other
     * bookings get a type label that adds the appointment count only above two, e.g. "Couples
     * Massage (4)".
     */
    public String getBookingDescription() {
        if (isSingleMassage()) {
            ZeelAppointment appt = appointment();
            return appt.getDurationString() + "\n" + appt.getServiceName();
        }

        if (isCouplesBooking()) {
            if (appointments.size() > 2) {
                return "Couples Massage (" + appointments.size() + ")";
            }
            return "Couples Massage";
        }

        if (appointments.size() > 2) {
            return "Back2Back massages (" + appointments.size() + ")";
        }

        return "Back2Back massages";
    }

    public String getBookingDetails() {
        return getBookingDetails(true);
    }

    /**
     * Assembles a multi-line summary: a type header only for couples or back-to-back bookings, the
     * getTimestamp line when it is not empty, then one newline-terminated line per appointment
     * such as "60-min <service> for <first name>".
     */
    public String getBookingDetails(boolean includeGender) {
        StringBuilder result = new StringBuilder();
        if (isCouplesBooking()) {
            result.append("Couples Massage\n");
        } else if (isBackToBackBooking()) {
            result.append("Back-to-Back Massages\n");
        }
        String timestamp = getTimestamp();
        if (!timestamp.isEmpty()) {
            result.append(timestamp + "\n");
        }
        for (ZeelAppointment appt : appointments) {
            result.append(appt.length + "-min " + appt.getServiceName());
            if (includeGender) {
                GenderPreference preference = appt.getGenderPreference();
                if (preference != null) {
                    // The gender text starts a new line, so the " for <first name>" suffix
                    // appended next lands on that gender line rather than the service line.
                    result.append("\n" + preference.getText());
                }
            }

            if (appt.customer != null && !Strings.isNullOrEmpty(appt.customer.fname)) {
                result.append(" for " + appt.customer.fname);
            }

            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Same layout as getBookingDetails(boolean), except the couples header reads "Couples
     * Massages" and the timestamp comes from getTimestampStartTimeOnly when removeTimeStamp is
     * true.
     */
    public String getBookingDetails(boolean includeGender, boolean removeTimeStamp) {
        StringBuilder result = new StringBuilder();
        if (isCouplesBooking()) {
            result.append("Couples Massages\n");
        } else if (isBackToBackBooking()) {
            result.append("Back-to-Back Massages\n");
        }
        String timestamp;
        if (!removeTimeStamp) {
            timestamp = getTimestamp();
        } else {
            timestamp = getTimestampStartTimeOnly();
        }
        if (!timestamp.isEmpty()) {
            result.append(timestamp + "\n");
        }
        for (ZeelAppointment appt : appointments) {
            result.append(appt.length + "-min " + appt.getServiceName());
            if (includeGender) {
                GenderPreference preference = appt.getGenderPreference();
                if (preference != null) {
                    result.append("\n" + preference.getText());
                }
            }

            if (appt.customer != null && !Strings.isNullOrEmpty(appt.customer.fname)) {
                result.append(" for " + appt.customer.fname);
            }

            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Does nothing when no time zone is set; otherwise it sets one zone on the appointments
     * present now, so appointments added later keep their own zone until this runs again.
     */
    public void updateTimeZone() {
        if (time == null) {
            return;
        }

        DateTimeZone dtz = time.getTimeZone();
        for (ZeelAppointment appt : appointments) {
            appt.setDateTimeZone(dtz);
        }
    }

    @Override
    public ZeelPricing getPricing() {
        return pricing;
    }

    /**
     * Collects booking values into an ImmutableMap, whose builder rejects null values and whose
     * build() throws on duplicate keys, so optional prices are put only when present and keys from
     * client and location must not repeat booking keys.
     */
    public Map<String, Object> getAnalyticsProperties() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

        int daysFromNow = 0;
        String dayOfWeek = "";
        LocalDate today = new LocalDate();
        if (isBooked()) {
            // Whole days from today to the start date, taken from the earliest appointment when
            // booked or else the first requested slot, e.g. a start tomorrow gives 1 and yesterday
            // gives -1; with neither it stays 0 and no weekday is put.
            daysFromNow = Days.daysBetween(today, startDate().toLocalDate()).getDays();
            dayOfWeek = startDate().toString("EEEE");
        } else if (requested != null && requested.size() > 0) {
            daysFromNow = Days.daysBetween(today, requested.get(0).start.toLocalDate()).getDays();
            dayOfWeek = requested.get(0).start.toString("EEEE");
        }
        builder.put("Booking Days From Now", daysFromNow);
        builder.put("Booking Massage Count", appointments.size());

        if (pricing != null) {
            if (pricing.sub_total != null) {
                builder.put("Booking Subtotal", pricing.sub_total.prc);
            }

            if (pricing.total != null) {
                builder.put("Booking Price", pricing.total.prc);
            }
        }

        if (pricing != null && pricing.reimbursement != null) {
            builder.put("Booking Payout", pricing.reimbursement.prc);
        }

        // Both lines go through appointment(), so the first unassigned appointment, or else the
        // first of all, supplies duration and service type.
        builder.put("Booking Duration 1", appointment().length);
        builder.put("Booking Service Type 1", appointment().service.name);
        builder.put("Booking Session Type", sessionType());
        if (!dayOfWeek.isEmpty()) {
            builder.put("Booking Weekday", dayOfWeek);
        }

        builder.put("Booking State", bookingState());

        if (client != null) {
            builder.putAll(client.getAnalyticsProperties());
        }
        builder.putAll(location.getAnalyticsProperties());

        return builder.build();
    }

    /**
     * Couples is checked first, so a couples booking with four appointments still reports
     * "Couples" even though isBackToBackBooking is true for it.
     */
    private String sessionType() {
        if (isCouplesBooking()) {
            return "Couples";
        }
        if (isBackToBackBooking()) {
            return "Back2Back";
        }
        return "Single";
    }

    /**
     * Available wins over completed, and every other booking, canceled ones included, reports
     * "Confirmed".
     */
    private String bookingState() {
        if (isAvailable()) {
            return "Pending";
        }

        if (isCompleted()) {
            return "Completed";
        }

        return "Confirmed";
    }

    // tracking all the statuses on a booking
    public static class BookingStatus implements Serializable {

        /**
         * Selects requested-slot times and the "Pending" state in getTimestamp and bookingState;
         * the other time helpers consult it only when started is false.
         */
        public boolean available;
        public boolean submitted;
        public boolean therapist_declined;
        public boolean therapist_has_to_accept;
        public boolean therapist_accepted;
        public boolean taken;
        public boolean zeelot;
        public boolean appointment;
        public boolean canceled;
        public boolean charged;
        public boolean completed;
        public boolean started;
        public boolean therapist_rated;
        public boolean customer_rated;
        public boolean booked_for_someone_else;
        public boolean request;
        public boolean prioritized;
        public boolean rebooking_flow;
        public boolean reaching_prioritized_therapist;
        public boolean specific_therapist_requested;
        public boolean paused_for_overnight;

    }
}
