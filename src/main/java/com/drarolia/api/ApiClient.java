/*
 * Keeps two lazily built singletons, the Retrofit 2 API and the shared Gson, behind synchronized
 * static methods so that concurrent callers build each one only once. The API is built from
 * ZeelPreferences' current endpoint at first use and reused until reset(); the Gson is never
 * dropped, since it does not depend on the endpoint. Calls made through the API deliver their
 * results on the main looper.
 */
package com.drarolia.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drarolia.preferences.ZeelEndpoint;
import com.drarolia.preferences.ZeelPreferences;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit 2 client (ApiInterface) once, from the same endpoint as Api.zeel(); reset()
 * drops it so the next call uses the endpoint chosen since. Every call returns the raw body,
 * which Api2 parses with getGson().
 */
public class ApiClient {
    /**
     * Null until first use and again after reset(); it is only read or written inside the
     * synchronized methods.
     */
    private static ApiInterface apiInterface;
    private static Gson gson;

    public static synchronized ApiInterface getApiInterface() {
        if (apiInterface == null) {
            ZeelEndpoint endpoint = ZeelPreferences.getCurrentEndpoint(true);
            // A base URL must end with "/"; the interface's paths are absolute.
            String url = endpoint.url.endsWith("/") ? endpoint.url : endpoint.url + "/";
            // Callbacks are posted to the main looper's queue, so they run after the current
            // main-thread work has finished.
            final Handler mainThread = new Handler(Looper.getMainLooper());
            apiInterface = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(new OkHttpClient())
                    // Answers are handled on the main thread, as on Android, since the handlers
                    // update views.
                    .callbackExecutor(mainThread::post)
                    .build()
                    .create(ApiInterface.class);
        }
        return apiInterface;
    }

    /**
     * Gson with the Joda DateTime and LocalDate adapters, for the server's messages.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            // Built once and shared by both clients and by ApiHandler's error parsing, so the two
            // clients read dates the same way.
            gson = new GsonBuilder()
                    .registerTypeAdapter(DateTime.class, new ApiBase.DateTimeTypeConverter())
                    .registerTypeAdapter(LocalDate.class, new ApiBase.LocalDateTypeConverter())
                    .create();
        }
        return gson;
    }

    public static synchronized void reset() {
        // Only the API is dropped; the Gson stays, since it carries no endpoint.
        apiInterface = null;
    }
}
