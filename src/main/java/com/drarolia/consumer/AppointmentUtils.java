/*
 * Builds display strings for appointments from Joda dates. Today and tomorrow are labelled by
 * name, yesterday too in all but formatStartDate, and other days by weekday. The times drop ":00"
 * so whole hours read short, and getApptDescription builds a length-and-service summary with a
 * booking-type prefix.
 */
package com.drarolia.consumer;

import com.drarolia.consumer.data.ZeelAppointment;
import com.drarolia.consumer.data.ZeelBooking;

import org.joda.time.LocalDate;

public class AppointmentUtils {
    /**
     * Compares calendar days, not times: an appointment today, Mar 5 at 3:00 PM, gives "Today, Mar
     * 5 - 3 PM", while 3:30 PM stays "3:30 PM".
     */
    public static String getApptStartStr(ZeelAppointment appt) {
        LocalDate now = new LocalDate();
        LocalDate apptDate = appt.startDate().toLocalDate();

        String dayStr = "";
        if(now.equals(apptDate)) {
            dayStr = "Today, ";
        } else if(now.plusDays(1).equals(apptDate)) {
            dayStr = "Tomorrow, ";
        } else if(now.minusDays(1).equals(apptDate)) {
            dayStr = "Yesterday, ";
        } else {
            dayStr = appt.startDate().toString("E, ");
        }

        String date = appt.startDate().toString("MMM d - h:mm a").replace(":00", "");

        return dayStr + date;
    }

    /**
     * Unlike the appointment formatters, this has no Yesterday case, uses the full weekday and
     * month name and shows no time, e.g. "Tomorrow, June 4".
     */
    public static String formatStartDate(LocalDate apptDate) {
        LocalDate now = new LocalDate();

        String dayStr = "";
        if(now.equals(apptDate)) {
            dayStr = "Today, ";
        } else if(now.plusDays(1).equals(apptDate)) {
            dayStr = "Tomorrow, ";
        } else {
            dayStr = apptDate.toString("EEEE, ");
        }

        String date = apptDate.toString("MMMM d");

        return dayStr + date;

    }

    /**
     * With isYearsAgo the day prefix is dropped and the year is added after the day of month;
     * otherwise the result matches getApptStartStr(appt).
     */
    public static String getApptStartStr(ZeelAppointment appt, boolean isYearsAgo) {
        LocalDate now = new LocalDate();
        LocalDate apptDate = appt.startDate().toLocalDate();

        String dayStr = "";
        if(now.equals(apptDate)) {
            dayStr = "Today, ";
        } else if(now.plusDays(1).equals(apptDate)) {
            dayStr = "Tomorrow, ";
        } else if(now.minusDays(1).equals(apptDate)) {
            dayStr = "Yesterday, ";
        } else {
            dayStr = appt.startDate().toString("E, ");
        }
        String apptDateString;

        if (isYearsAgo) {
            apptDateString = appt.startDate().toString("MMM d YYY - h:mm a").replace(":00", "");
        } else {
            apptDateString = dayStr + appt.startDate().toString("MMM d - h:mm a").replace(":00", "");
        }

        return apptDateString;

    }

    /**
     * Keeps the relative day prefix and also adds the year, so both are shown together.
     */
    public static String getPastApptStartStr(ZeelAppointment appt) {
        LocalDate now = new LocalDate();
        LocalDate apptDate = appt.startDate().toLocalDate();

        String dayStr = "";
        if(now.equals(apptDate)) {
            dayStr = "Today, ";
        } else if(now.plusDays(1).equals(apptDate)) {
            dayStr = "Tomorrow, ";
        } else if(now.minusDays(1).equals(apptDate)) {
            dayStr = "Yesterday, ";
        } else {
            dayStr = appt.startDate().toString("E, ");
        }

        String date = appt.startDate().toString("MMM d YYY - h:mm a").replace(":00", "");

        return dayStr + date;
    }

    /**
     * Couples is checked before back-to-back, so a booking reporting both gets only the Couples
     * prefix; a 60-minute appointment in a couples booking reads "Couples - 60-min " followed by
     * the service name.
     */
    public static String getApptDescription(ZeelBooking booking, ZeelAppointment appt) {
        StringBuilder sb = new StringBuilder();

        if(booking.isCouplesBooking()) {
            sb.append("Couples - ");
        } else if(booking.isBackToBackBooking()) {
            sb.append("Back-to-Back - ");
        }

        sb.append(appt.length + "-min " + appt.getServiceName());

        return sb.toString();
    }
}
