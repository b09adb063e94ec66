/*
 * Runs literal JSON through ApiClient's shared Gson, parsing into Joda types and writing the
 * results back. roundTrip feeds the parsed value straight into toJson.
 */
package com.drarolia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;

/** The Joda adapters of the app's Gson read the server's date formats and write them back unchanged. */
public class ApiBaseDatesTest {
    private final Gson gson = ApiClient.getGson();

    private String roundTrip(String json, Class<?> cls) {
        return gson.toJson(gson.fromJson(json, cls));
    }

    @Test
    public void dateTimesAndDatesRoundTripTheServersFormats() {
        assertEquals("\"2024-05-01T10:00:00-0400\"", roundTrip("\"2024-05-01T10:00:00-0400\"", DateTime.class));
        DateTime utc = gson.fromJson("\"2024-05-01T14:00:00.000Z\"", DateTime.class);
        assertEquals(14, utc.getHourOfDay());
        // UTC is written as +0000 and never as Z, so the Z form does not survive a round trip.
        assertEquals("\"2024-05-01T14:00:00+0000\"", gson.toJson(utc));
        assertEquals(9, gson.fromJson("\"2024-05-01 09:30:00\"", DateTime.class).getHourOfDay());
        assertNull(gson.fromJson("\"\"", DateTime.class));

        assertEquals("\"2024-05-01\"", roundTrip("\"2024-05-01\"", LocalDate.class));
        // 23:30 at -0400 is already the next day in UTC, yet the expected date is the one written,
        // so the date is not shifted to UTC.
        assertEquals(new LocalDate(2024, 5, 1), gson.fromJson("\"2024-05-01T23:30:00-0400\"", LocalDate.class));
    }
}
