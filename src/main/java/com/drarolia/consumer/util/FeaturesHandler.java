package com.drarolia.consumer.util;

import android.content.Context;

import com.google.gson.Gson;
import com.drarolia.api.Response;
import com.drarolia.preferences.Storage;

import java.util.HashMap;
import java.util.Map;

public class FeaturesHandler {

  private static final String FEATURES_STORAGE_KEY = "features";

  /**
   * Will store the features in a {@link Storage}.
   */
  public static void updateFeaturesFromResponse(Response response, Context context) {

    if (response == null) {
      return;
    }

    if (response.features != null) {
      try {
        // Anything that isn't a Map is ignored, and the flags stored earlier stay as they are.
        Map features = (Map) response.features;
        Gson gson = new Gson();
        String featuresJson = gson.toJson(features);
        Storage.getInstance(context).putStr(FEATURES_STORAGE_KEY, featuresJson);
      } catch (ClassCastException cce) {
        // ignore
      }
    }
  }

  /**
   * Checks {@link Storage} to see if a given feature is enabled.
   * @param featureKey The feature key
   * @param context The context
   * @return Returns true if the feature is enabled, defaults to false.
   */
  public static boolean isFeatureEnabled(String featureKey, Context context) {
    boolean toReturn = false;
    String featuresJson = Storage.getInstance(context).getStr(FEATURES_STORAGE_KEY);
    if (featuresJson == null) {
      return toReturn;
    }
    Gson gson = new Gson();
    // Parsed as a plain HashMap, so a value only works as a flag if it is a JSON boolean. Any
    // other type would fail the Boolean cast below.
    Map features = gson.fromJson(featuresJson, HashMap.class);
    if (features != null && features.containsKey(featureKey)) {
      toReturn = (Boolean) features.get(featureKey);
    }
    return toReturn;
  }

}
