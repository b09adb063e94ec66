/*
 * Wraps one SharedPreferences file, opened in multi-process mode, with a lazily created shared
 * instance and a set of key names. Writes commit synchronously, and reads return null or 0 when a
 * key is missing.
 */
package com.drarolia.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {

    public final static String KEY_LAST_LOGGED_IN_USER = "last_logged_in_user";
    public static final String KEY_AVAILABLE_PROCESSORS = "available_processors";
    public static final String KEY_PUSH_PERMISSION_ALREADY_DENIED = "push_permission_already_denied";
    public static final String KEY_MEMBERSHIP_STATUS = "plan_name";
    public static final String KEY_NUM_COMPLETED_APPOINTMENTS = "numCompletedAppointments";
    public static final String KEY_PUSH_PROMO_DISMISSED = "push_promo_dismissed";
    public static final String KEY_REBOOK = "go_to_rebook";
    public static final String KEY_REBOOK_DEEPLINK_VISITED = "rebook_deeplink_visited";
    public static final String KEY_SF_CONTACT_KEY_SET = "sf_contact_key_set";
    public static final String KEY_SHOW_IN_APP_REVIEW = "show_in_app_review";

    private final SharedPreferences preferences;
    /**
     * Created by the first getInstance call; later calls reuse it and do not use their context
     * argument.
     */
    public static Storage instance;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("pstorage", Context.MODE_MULTI_PROCESS);
    }

    public static Storage getInstance(Context context) {
        if (instance == null) {
            instance = new Storage(context);
        }

        return instance;
    }

    public void putStr(String key, String value) {
        // commit writes synchronously, so the value is stored before the method returns.
        preferences.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public String getStr(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Returns 0 for a missing key; the catch also turns a value stored under another type, which
     * makes getInt throw ClassCastException, into 0.
     */
    public int getInt(String key) {
        try {
            return preferences.getInt(key, 0);
        } catch(Exception e) {
            return 0;
        }
    }

}
