/*
 * Static analytics helpers that share two fields: appContext, set by onCreate, and userId, set by
 * setAmplitudeUserId. Every log variant writes to logcat with the current userId in brackets, so
 * events logged before setAmplitudeUserId runs show "[null]". logFbEvent also forwards the event
 * to Facebook, but only once onCreate has stored a context and the SDK is initialised. The two
 * Facebook calls that need no context, activateApp and setUserID, check only the SDK.
 */
package com.drarolia.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableMap;
import com.drarolia.api.User;

import java.util.Map;

/**
 * App analytics: every event is written to the log under the tag "ZeelAnalytics" with the user id
 * set by setAmplitudeUserId; Facebook app events are also sent to the Facebook SDK, but only once
 * that SDK has been initialised (an app id is configured), so nothing here needs a server.
 */
public class ZeelAnalytics {
    private static final String TAG = "ZeelAnalytics";

    /**
     * Application context rather than the activity, so holding it statically outlives the activity
     * that passed it in.
     */
    private static Context appContext;
    /**
     * Null until setAmplitudeUserId runs; it is read on every log call.
     */
    private static String userId;

    /**
     * Called from the main activity's onCreate: keeps the application context for Facebook events
     * and reports the app as activated.
     */
    public static void onCreate(Activity activity) {
        appContext = activity.getApplicationContext();
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp(activity.getApplication());
        }
    }

    public static void log(String event) {
        Log.i(TAG, "[" + userId + "] " + event);
    }

    public static void log(String event, String propertyName, String propertyValue) {
        // Guava's ImmutableMap.of rejects null keys and values with a NullPointerException, so
        // both property arguments must be non-null.
        log(event, ImmutableMap.of(propertyName, propertyValue));
    }

    public static void log(String event, Map<String, String> properties) {
        // The map is printed with its toString, so ("Booked", {"type" -> "swedish"}) logs as "[42]
        // Booked {type=swedish}" for user 42.
        Log.i(TAG, "[" + userId + "] " + event + " " + properties);
    }

    /**
     * eventName is a Facebook event name (AppEventsConstants.EVENT_NAME_* or "fb_mobile_*").
     */
    public static void logFbEvent(String eventName) {
        log(eventName);
        // Both checks are needed: before onCreate the context is null even if the SDK is ready,
        // and without the SDK there is no logger to send to.
        if (appContext != null && FacebookSdk.isInitialized()) {
            AppEventsLogger.newLogger(appContext).logEvent(eventName);
        }
    }

    /**
     * Tags later events with the signed-in member's id.
     */
    public static void setAmplitudeUserId() {
        // The id is turned into text, so id 42 is tagged as "42"; this runs again on each call, so
        // a new sign-in replaces the tag.
        userId = String.valueOf(User.getUser().id);
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.setUserID(userId);
        }
    }
}
