// Stand-in for the legacy Places API (com.google.android.gms.location.places, removed from play-services-location): Google's Places server can't be reached here, so predictions come from the typed text.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers at once: the typed text is the one prediction (none for blank text), with the id the
 * Places stand-in gives the same address.
 */
public class GeoDataApi {
    GeoDataApi() {}

    /**
     * The client, bounds and filter are ignored here; the real call sends them to the Places
     * server to narrow the predictions.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String text = query == null ? "" : query.trim();
        if (!text.isEmpty()) {
            predictions.add(new AutocompletePrediction(Place.fromTypedAddress(text).getId(), text));
        }
        return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(predictions));
    }
}
