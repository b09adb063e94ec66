package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Record user's appointment history.
 */
public class ZeelUserStats implements Serializable {
    /**
     * Date when user first signed up.
     */
    public LocalDate signupDate;
    public LocalDate verifiedDate;
    /**
     * Created non-null so getters can read nested counts without checks; data that sets
     * appointment or blasting to null makes them throw.
     */
    public AppointmentStats appointment = new AppointmentStats();

    /**
     * Returns the total number of completed appointments by this user.
     */
    public int getBookingCount() {
        return appointment.blasting.count;
    }

    /**
     * Returns the date of this user's first completed appointment. If no such appointments, returns null.
     *
     * @return LocalDate of the user's first completed appointment. Null if no such appointments.
     */
    public LocalDate getFirstCompletedAppointment() {
        return appointment.blasting.first_completed;
    }

    /**
     * Returns the date of this user's most recent completed appointment. If no such appointment, returns null.
     *
     * @return date of most recent completed appointment. Null if no such appointments.
     */
    public LocalDate getLastCompletedAppointment() {
        return appointment.blasting.last_completed;
    }

    /**
     * Counts and dates of completed appointments; both dates are null when count is 0.
     */
    public static class BlastingStats implements Serializable {
        public int count;
        public LocalDate first_completed;
        public LocalDate last_completed;
    }

    public static class AppointmentStats implements Serializable {
        public BlastingStats blasting = new BlastingStats();
    }
}
