/*
 * Sets up the Retrofit 1 client and the Gson adapters for Joda dates that both clients share
 * through ApiClient.getGson(). createApi wraps the HTTP client so that every answer body is read
 * fully into memory before Retrofit sees it, which lets ApiHandler read the text again after
 * conversion. The date converters accept the server's several formats on input and always write
 * one fixed format. parse is package-visible so that the LocalDate converter can fall back to it.
 */
package com.drarolia.api;

import com.google.common.base.Strings;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.InputStream;
import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Builds the Retrofit 1 client (ZeelApi). Api.zeel() keeps the one built client in instance until
 * reset() clears it.
 */
public class ApiBase {
    /**
     * Typed as Object, so callers cast it to the API they built; reset() is the only code shown
     * that clears it.
     */
    public static Object instance;

    /**
     * Every call of api goes to url and is answered as a Message (whose payload is responseCls,
     * the Response envelope), parsed with the Joda date adapters. verbose logs each request and
     * answer in full. addAuthHeaders marks the non-live servers; no credentials for them are part
     * of the app, so no header is added.
     */
    public static <T> T createApi(Class<T> api, Class<?> responseCls, boolean verbose, boolean addAuthHeaders, String url) {
        // One connection client per adapter, captured by the wrapping lambda below.
        final UrlConnectionClient client = new UrlConnectionClient();
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(url)
                // The answer's body is kept in memory: the converter reads it, and ApiHandler
                // passes its text to response() (Retrofit 1 hands on the consumed stream otherwise).
                .setClient(request -> {
                    Response response = client.execute(request);
                    TypedInput body = response.getBody();
                    // An answer without a body, such as a 204, is passed on unchanged, since there
                    // is nothing to buffer.
                    if (body == null) return response;
                    // The stream is read to the end and closed by the try; if reading fails, the
                    // IOException leaves the lambda and Retrofit treats it as a network error.
                    try (InputStream in = body.in()) {
                        return new Response(response.getUrl(), response.getStatus(), response.getReason(),
                                response.getHeaders(), new TypedByteArray(body.mimeType(), in.readAllBytes()));
                    }
                })
                .setConverter(new GsonConverter(ApiClient.getGson()))
                .setLog(new AndroidLog("ZeelApi"))
                .setLogLevel(verbose ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .build();
        // Returns Retrofit's proxy; each method call of the interface sends one request through
        // the adapter above.
        return adapter.create(api);
    }

    /**
     * The next Api.zeel() builds a new client from the current endpoint.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Date-times are read as the server sends them: ISO 8601 with an offset
     * ("2024-05-01T10:00:00-0400", "2024-05-01T14:00:00.000Z"), or a local
     * "yyyy-MM-dd HH:mm:ss". The offset is kept, and they are written back in the server's
     * "yyyy-MM-dd'T'HH:mm:ssZ" form. An empty string reads as null.
     */
    public static class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        /**
         * Output format: a value at 10:00 in a -04:00 offset is written as "…T10:00:00-0400", with
         * the offset and without milliseconds.
         */
        private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        /**
         * withOffsetParsed keeps the offset from the text instead of converting the value to the
         * device's zone, so a "-0400" value stays at -04:00.
         */
        private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
        /**
         * This pattern has no zone, so values read with it are placed in the device's default time
         * zone.
         */
        private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(SERVER_FORMAT.print(src));
        }

        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The JSON value is read as a string; the checks and the fallback order are all in
            // parse.
            return parse(json.getAsString());
        }

        static DateTime parse(String text) {
            // An empty string, or a missing value, yields null instead of an error.
            if (Strings.isNullOrEmpty(text)) return null;
            try {
                // Tried first: ISO text with a "T" separator and an offset or "Z", with or without
                // milliseconds.
                return ISO_PARSER.parseDateTime(text);
            } catch (IllegalArgumentException e) {
                try {
                    // The ISO parser rejects the space-separated form, so "yyyy-MM-dd HH:mm:ss"
                    // text reaches this second attempt.
                    return LOCAL_FORMAT.parseDateTime(text);
                } catch (IllegalArgumentException e2) {
                    // Wrapped as JsonParseException so that Gson reports the failure as a parse
                    // error, keeping the cause.
                    throw new JsonParseException("Not a date-time: " + text, e2);
                }
            }
        }
    }

    /**
     * Dates are "yyyy-MM-dd" both ways; a date-time read where a date is expected gives its date.
     * An empty string reads as null.
     */
    public static class LocalDateTypeConverter implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
        @Override
        public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
            // Always ten characters, with zero padding for month and day.
            return new JsonPrimitive(src.toString("yyyy-MM-dd"));
        }

        @Override
        public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String text = json.getAsString();
            if (Strings.isNullOrEmpty(text)) return null;
            // Exactly ten characters is taken as a plain date; any other length is treated as a
            // date-time.
            if (text.length() == 10) {
                try {
                    // A malformed ten-character text fails here and is not retried as a date-time.
                    return LocalDate.parse(text, DateTimeFormat.forPattern("yyyy-MM-dd"));
                } catch (IllegalArgumentException e) {
                    throw new JsonParseException("Not a date: " + text, e);
                }
            }
            // The date is taken in the offset the server sent, because offsets are kept: 23:30 at
            // -04:00 gives that day, not the following day in UTC. parse never returns null here,
            // since text is non-empty.
            return DateTimeTypeConverter.parse(text).toLocalDate();
        }
    }
}
