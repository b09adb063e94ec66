/*
 * Formats two LocalTimes as a compact range, dropping minutes when a time is on the hour and
 * printing the start's AM/PM marker only when the two markers differ.
 */
package com.drarolia.consumer.time;

import org.joda.time.LocalTime;

public class TimeFormat {

  public static String formatTimeRange(LocalTime startTime, LocalTime endTime) {
    String startPattern = getShortTimeFormat(startTime);
    String endPattern = getShortTimeFormat(endTime) + " a";
    // Hour divided by 12 is 0 before noon and 1 after, so 9:00 and 13:30 give "9 AM–1:30 PM",
    // while 9:00 and 11:30 give "9–11:30 AM".
    if (startTime.getHourOfDay() / 12 != endTime.getHourOfDay() / 12) {
      startPattern += " a";
    }
    return String.format("%s–%s", startTime.toString(startPattern), endTime.toString(endPattern));
  }

  private static String getShortTimeFormat(LocalTime localTime) {
    return localTime.getMinuteOfHour() == 0 ? "h" : "h:mm";
  }
}
