/*
 * Keeps the app's SharedPreferences in a static instance that the constructor sets, and stores the
 * build mode, the selected API endpoint index, user-added endpoints as a JSON array, the default
 * address and a contract type per user. Endpoint selection joins a fixed built-in list with the
 * stored endpoints, and the saved index points into that combined list. The static accessors
 * depend on init having run first; until then get returns null.
 */
package com.drarolia.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.drarolia.api.User;
import com.drarolia.consumer.ZeelotContractTypeTracker;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelBuildMode;

import java.util.List;

/**
 * Preference manager backed by SharedPreferences.
 *
 **/
public class ZeelPreferences {

    /**
     * Preferences manager singleton pattern.
     */
    private static ZeelPreferences sharedInstance;

    /**
     * The shared preferences instance.
     */
    protected SharedPreferences mPrefs;
    private final String ENDPOINTS = "endpoints";

    public ZeelPreferences(Context context) {
        // Every construction replaces the shared instance, so the most recently created one wins.
        sharedInstance = this;
        SharedPrefsManager manager = new SharedPrefsManager(context);
        mPrefs = manager.getPrefs();
    }

    /**
     * Creates the preferences instance and makes it the shared one.
     * @param context The Context.
     */
    public static void init(Context context) {
        new ZeelPreferences(context);
    }

    public static ZeelPreferences get() {
        return sharedInstance;
    }

    public static SharedPreferences getPrefs() {
        return sharedInstance.mPrefs;
    }

    public ZeelBuildMode buildMode() {
        int value = mPrefs.getInt("build_mode", ZeelBuildMode.LIVE.ordinal());
        // The stored ordinal indexes values() directly; when nothing is stored, LIVE's ordinal is
        // used.
        return ZeelBuildMode.values()[value];
    }

    public void setCurrentEndpointIndex(int index) {
        mPrefs.edit().putInt("current_endpoint_index", index).commit();
    };

    public int getCurrentEndpointIndex() {
        return mPrefs.getInt("current_endpoint_index", 0);
    }

    /**
     * Reads the stored array, copies it into an array one slot longer and puts the new endpoint in
     * the last slot; with two stored, slots 0 and 1 are copied and slot 2 gets the new one. The
     * whole array is then written back as JSON, with no check for duplicates.
     */
    public void addApiEndpoint(ZeelEndpoint endpoint) {
        ZeelEndpoint[] storedEndpoints = getStoredApiEndpoints();
        ZeelEndpoint[] endpoints = storedEndpoints != null ? storedEndpoints : new ZeelEndpoint[] {};
        ZeelEndpoint[] newEndpoints = new ZeelEndpoint[endpoints.length + 1];
        for (int i = 0; i < newEndpoints.length; i++) {
            if (i < newEndpoints.length - 1) {
                newEndpoints[i] = endpoints[i];
            } else {
                newEndpoints[i] = endpoint;
            }
        }
        String json = new Gson().toJson(newEndpoints);
        mPrefs.edit().putString(ENDPOINTS, json).commit();
    }

    public ZeelEndpoint[] getStoredApiEndpoints() {

        // The result may be null, which both callers check; malformed JSON is caught and yields an
        // empty array.
        String endpoints = mPrefs.getString(ENDPOINTS, "");
        try {
            return new Gson().fromJson(endpoints, ZeelEndpoint[].class);
        } catch (Exception e) {
            return new ZeelEndpoint[] {};
        }
    }

    /**
     * Builds seven built-in endpoints in a fixed order, with Live at index 0, then appends the
     * stored ones, so stored endpoints start at index 7 of the result.
     */
    public static ZeelEndpoint[] getAllEndpoints() {
        List<ZeelEndpoint> endpoints = Lists.newArrayList();
        endpoints.add(new ZeelEndpoint() {{
            name = "Live";
            url = "https://www.service.example";
            isLive = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "Feature";
            url = "https://feature.service.example";
            addAuthHeaders = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "Staging";
            url = "https://staging.service.example";
            addAuthHeaders = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "Dev";
            url = "https://dev.service.example";
            addAuthHeaders = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "QA";
            url = "https://qa.service.example";
            addAuthHeaders = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "Sandbox";
            url = "https://sandbox.service.example";
            addAuthHeaders = true;
        }});

        endpoints.add(new ZeelEndpoint() {{
            name = "Personal";
            url = "https://personal.dev.service.example";
            addAuthHeaders = true;
        }});

        // Depends on init having set the shared instance.
        ZeelPreferences preferences = ZeelPreferences.get();
        ZeelEndpoint[] storedEndpoints = preferences.getStoredApiEndpoints();
        if (storedEndpoints != null) {
            for (ZeelEndpoint endpoint : storedEndpoints) {
                endpoints.add(endpoint);
            }
        }
        return endpoints.toArray(new ZeelEndpoint[endpoints.size()]);
    }

    public static ZeelEndpoint getCurrentEndpoint(boolean allowUseOfSelectedEndpoint) {
        // When selection is not allowed, a new Live endpoint is returned without reading
        // preferences.
        if (!allowUseOfSelectedEndpoint) {
            return new ZeelEndpoint() {{
                url = "https://www.service.example";
                name = "Live";
                isLive = true;
            }};
        }
        ZeelPreferences preferences = ZeelPreferences.get();
        int currentIndex = preferences.getCurrentEndpointIndex();
        ZeelEndpoint[] endpoints = ZeelPreferences.getAllEndpoints();
        // An index past the combined list falls back to Live; with seven built-ins and nothing
        // stored, index 8 returns endpoints[0].
        if (currentIndex < endpoints.length) {
            return endpoints[currentIndex];
        } else {
            return endpoints[0];
        }
    }


    public ZeelAddress getDefaultAddress(User user) {
        // The -1 default matches no address when nothing is saved, so the loop falls through to
        // the first address, or null if the user has none.
        int savedAddressId = mPrefs.getInt("saved_address", -1);

        List<ZeelAddress> addresses = user.getAllAddresses();
        for (ZeelAddress address : addresses) {
            if (address.id == savedAddressId) {
                return address;
            }
        }

        if (addresses.size() > 0) {
            return addresses.get(0);
        }

        return null;
    }

    /**
     * Each user gets its own key, so user 42 maps to "contracttype42".
     */
    private String getContractTypeKey(long userId) {
        return "contracttype" + userId;
    }

    public void setZeelotContractTypeForUser(long userId, ZeelotContractTypeTracker.ZeelotContractType selectedType) {
        // A null type is ignored, so any type already stored stays unchanged.
        if ( selectedType == null ) {
            return;
        }
        mPrefs.edit().putInt(getContractTypeKey(userId), selectedType.ordinal()).commit();
    }

    public ZeelotContractTypeTracker.ZeelotContractType getContractTypeForUser(long userId) {
        // A missing key means STANDARD; otherwise the stored ordinal is mapped back through
        // values().
        if ( !mPrefs.contains(getContractTypeKey(userId))) {
            return ZeelotContractTypeTracker.ZeelotContractType.STANDARD;
        }
        int index = mPrefs.getInt(getContractTypeKey(userId), 0);
        return ZeelotContractTypeTracker.ZeelotContractType.values()[index];
    }

    public void setWhereWeZeelText(String text) {
        mPrefs.edit().putString(WHERE_WE_ZEEL_KEY, text).commit();
    }

    private static final String WHERE_WE_ZEEL_KEY = "wherewezeel";
}
