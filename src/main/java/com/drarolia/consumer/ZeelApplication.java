/*
 * Setup runs once in onCreate, in order: the instance first, so context() already works for the
 * stores and logger initialised next, then the lifecycle callbacks, the font interceptor and
 * Quarorix. CurrentActivityTracker keeps the static activity fields current, setting the front
 * activity on create, start and resume and clearing any field that points at a destroyed activity.
 * The static helpers let screens reach the context, the tracked activities and server-driven
 * switches without holding the application object.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.drarolia.api.Api;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.AnalyticsApplicationCallback;
import com.drarolia.consumer.bookingflow.CustomemLogger;
import com.drarolia.consumer.membership.MembershipPlanSelectionActivity;
import com.drarolia.consumer.util.FeaturesHandler;
import com.drarolia.preferences.Storage;
import com.drarolia.preferences.ZeelPreferences;
import com.quarorix.quarorix.Quarorix;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * The application: sets up what the app's code expects to be ready (its context, the preference
 * stores, fonts, Quarorix, the analytics callbacks) and holds the process-wide state that screens
 * share through static fields.
 */
public class ZeelApplication extends Application {

    // Build switches. The two TESTING/FOR_TESTING ones fill forms and force menus for testing.
    public static final boolean TESTING_NEW_SIGNUP_FLOW = false;
    public static final boolean HIDE_ZEELOT_MENU = false;
    public static final boolean ENABLE_ZEELOT_MENU_FOR_TESTING = false;
    public static final boolean USE_NEW_GIFTS_FLOW = true;

    /**
     * Placeholder widget id, like the app's other keys; Quarorix needs one before any of its calls
     * do anything.
     */
    private static final String QUARORIX_WIDGET_ID = "YOUR_QUARORIX_WIDGET_ID";

    /** Set when the session was ended by the app; a successful sign-in clears it. */
    public static boolean FORCED_LOGOUT_PENDING = false;

    /** The activity in front (the last one created, started or resumed), null once destroyed. */
    public static Activity currentActivity;
    /** Set by MainActivity when it is created; null once it is destroyed. */
    public static MainActivity mainActivity;
    public static MembershipPlanSelectionActivity currentPlanSelectionActivity;

    private static ZeelApplication instance;
    private static String locationText;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The stores read by Api, User and the screens, made with the application context.
        ZeelPreferences.init(this);
        // Called for its side effect of creating the store; the returned instance is not kept.
        Storage.getInstance(this);
        CustomemLogger.Companion.init(this);

        registerActivityLifecycleCallbacks(new CurrentActivityTracker());
        registerActivityLifecycleCallbacks(new AnalyticsApplicationCallback());

        // The default font applies only to activities whose base context is wrapped by
        // ViewPumpContextWrapper, as PricingLookupActivity does in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Whitney-Book.otf")
                        .build()))
                .build());

        Quarorix.INSTANCE.setWidgetId(QUARORIX_WIDGET_ID, this);
    }

    public static Context context() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * MainActivity asks this on a fresh start before showing home; true means the app has gone
     * somewhere else and MainActivity stops there. Someone without a session first gets a
     * temporary user from the server, which every later request needs.
     */
    public static boolean navigateFrom(Activity activity, User user) {
        // Example: a signed-out user triggers createTempUser and an authenticated one does
        // nothing; either way the result is false, so MainActivity goes on.
        if (!user.isAuthenticated()) {
            Api.createTempUser(activity);
        }
        return false;
    }

    /**
     * Card payments go through Braintree when the server's features turn on
     * use_braintree_payments (FeatureFlags.BRAINTREE_VAULT_ENABLED).
     */
    public static boolean useBraintree(Activity activity) {
        return FeaturesHandler.isFeatureEnabled(FeatureFlags.BRAINTREE_VAULT_ENABLED, activity);
    }

    /**
     * Loads the text naming where the service is available (/api/v1/locations/available_text).
     */
    public static void initLocationText(Context context) {
        // The caller gets nothing back, and locationText keeps its last value, null at start,
        // until a response replaces it with the raw body.
        Api2.getLocationsAvailable(new ApiHandler(context) {
            @Override
            protected boolean isSimpleRequest() {
                return true;
            }

            @Override
            public void response(Response response, String responseBody) {
                locationText = responseBody;
            }
        });
    }

    /**
     * Example: A opens B, so B is created, started and resumed and becomes current; when Back
     * closes B, A is started and resumed before B is destroyed, so the destroy check finds A in
     * the field and leaves it.
     */
    private static class CurrentActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        /**
         * Pausing and stopping change nothing, so a screen that went to the background stays
         * current until another one is created, started or resumed, or it is destroyed.
         */
        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Each field is cleared only if it still points at the destroyed activity, so a newer
            // activity set meanwhile is kept.
            if (currentActivity == activity) currentActivity = null;
            if (mainActivity == activity) mainActivity = null;
            if (currentPlanSelectionActivity == activity) currentPlanSelectionActivity = null;
        }
    }
}
