/*
 * Sets the Crashlytics user id to the member id from an API response, so crash reports carry that
 * member. Success or failure is only logged, and nothing is thrown.
 */
package com.drarolia.consumer.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarolia.api.Response;

public class CrashlyticsUpdater {

  public static final String TAG = "CrashlyticsUpdater";

  public static void updateCrashlyticsUserIdentifierOnResponse(Response response) {
    if (response != null && response.member != null) {
      try {
        // Concatenating with an empty string turns the id into its string form.
        FirebaseCrashlytics.getInstance().setUserId(response.member.id + "");
        Log.d(TAG, "Successfully updated crashlytics user indentifier.");
      } catch (Exception e) {
        Log.e(TAG, "Exception when updating crashlytics user identifier. Details: " + e.getMessage());
      }

    }
  }
}
